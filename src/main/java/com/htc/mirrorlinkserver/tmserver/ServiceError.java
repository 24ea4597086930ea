/*
 * Pairs each UPnP action error with a numeric code and a message; the service passes both into
 * ActionException.
 */
package com.htc.mirrorlinkserver.tmserver;

public enum ServiceError 
{
   OP_REJECTED( 701, "Operation Rejected." ),
   BAD_APPID( 810, "Bad AppId" ),
   UNAUTH_APPID( 811,  "Unauthorized AppId" ),
   CANT_DET_STATUS( 812, "Cannot Determine Status"),
   LAUNCH_FAILED( 813, "Launch Failed"),
   RES_BUSY( 814, "Resource Busy" ),
   DEV_LOCKED( 815, "Device Locked" ),
   INVOKE_ACTION_FAILED( 816, "Action Failed" ),
   INVALID_ARG( 820, "Invalid Argument" ),
   INVALID_PROFILE( 825, "Invalid Profile" ),
   INVALID_PROFILE_ID( 830, "Invalid Profile ID" ),
   /**
    * INVOKE_ACTION_FAILED (816) has the same message text, so the code alone tells the two apart.
    */
   ACTION_FAILED( 501, "Action Failed" );
   
   private String message = null;
   private int code = 0;

   private ServiceError( int errcode, String descr)
   {
      message = descr;
      code = errcode;
   }

   public String getMessage() 
   {
      return message;
   }
   
   public int getCode()
   {
      return code;
   }

}
