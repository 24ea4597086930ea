package com.htc.mirrorlinkserver.vncserver.utility;

public enum SecurityTypes {
		None(1);
		
		private int typeID;
		
		private SecurityTypes(int Id){
			typeID = Id;
		}
		
		/**
		 * Method to get Corresponding Security Types for the Type ID
		 * @param TypeId ID of Security Type
		 * @return Security Type for the ID
		 */
		public static SecurityTypes getSecurityType(int TypeId){
			for(SecurityTypes types : SecurityTypes.values()){
				if(TypeId == types.getTypeId()){
					return types;
				}
			}
			return null;
		}

		
		/**
		 * Method to get Server Supported Security Types
		 * @param enumerateSecurityType Flag to identify if security needs to be enumerated
		 * @return Byte Array
		 */
		public static byte[] toByteArray(boolean enumerateSecurityType) {
			byte[] supportedSecurityTypes;
			/*Marker for enumeration of security types*/
			if(enumerateSecurityType == false){
				supportedSecurityTypes = new byte[1];
		    	supportedSecurityTypes[0] = 0x00;
			}
			else{
				int numberOfSupportedSecurityTypes = SecurityTypes.values().length;
				int i = 1;
				supportedSecurityTypes = new byte[1 + numberOfSupportedSecurityTypes];
				
				// The count is cast to a byte, so more than 255 types would wrap.
				supportedSecurityTypes[0] = (byte) numberOfSupportedSecurityTypes;
				for(SecurityTypes types : SecurityTypes.values()){
					supportedSecurityTypes[i] = (byte) types.getTypeId();
					i++;
				}
			}
			return supportedSecurityTypes;
		}

		/**
		 * Method to get Security Type ID
		 * @return int Value
		 */
		public int getTypeId(){
			return typeID;
		}
}
