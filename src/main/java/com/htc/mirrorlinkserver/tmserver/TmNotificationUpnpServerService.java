/*
 * Publishes a UPnP notification service through jupnp annotations. The constructor registers the
 * instance as the notification listener on the ServerCallbackHub singleton. The hub's two
 * ValueCallback methods store new values in the two evented state variables and fire property
 * changes, but only while the NCM interface is up. Each incoming action first checks the ProfileID
 * and the ID strings, then passes the request to the ConfigStore returned by getNotiCallback. If
 * no ConfigStore is registered, query actions return an empty string and command actions return
 * without effect.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer2;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The A_ARG_TYPE_ variables below only type the action arguments and never send events; the
 * evented state is held in the two annotated fields.
 */
@UpnpService(serviceId = @UpnpServiceId("TmNotificationServer1"), serviceType = @UpnpServiceType(value = "TmNotificationServer", version = 1))
@UpnpStateVariables({
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_Notification"),
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_AppID"),
   @UpnpStateVariable(sendEvents = false, datatype = "ui4", name = "A_ARG_TYPE_ProfileID", defaultValue = "0"),
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_ActionID"),
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_NotiID"),
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_String"),
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_URI"),
   @UpnpStateVariable(sendEvents = false, datatype = "ui4", name = "A_ARG_TYPE_INT", defaultValue = "0"),
   @UpnpStateVariable(sendEvents = false, datatype = "string", name = "A_ARG_TYPE_Bool", allowedValues = {"true", "false"}, defaultValue = "false")
})
public class TmNotificationUpnpServerService implements ValueCallback
{
   // Holds the most recent notification ID; it changes only in onSecondValue.
   @UpnpStateVariable(name = "ActiveNotiEvent", sendEvents = true, datatype = "string")
   private String mActiveNotiEvent = "";

   // Holds the most recent changed application list; it changes only in onFirstValue.
   @UpnpStateVariable(name = "NotiAppListUpdate", sendEvents = true, datatype = "string")
   private String mNotiAppListUpdate = "";

   // Events for the evented variables go out through this object, under the property name that
   // matches each variable's annotation name.
   private PropertyChangeSupport propertyChangeSupport = null;
   private ServerCallbackHub serverManager = null;

   private static final String logTag = "[MirrorLinkServer]" + TmNotificationUpnpServerService.class.getSimpleName();
   
   public TmNotificationUpnpServerService() 
   {
      propertyChangeSupport = new PropertyChangeSupport( this );
      serverManager = ServerCallbackHub.getInstance();
      serverManager.setNotiStateListener(this);
   }

   // Because the old value is null, the change is fired even when the new value equals the
   // previous one.
   private void firePropertyChange2(String name, String oldValue, String newValue) 
   {
      getPropertyChangeSupport().firePropertyChange(name, oldValue, newValue);
   }

   // Trims the ID, splits it at "@", and needs exactly two parts that Long.decode accepts. For
   // example, "12@0x1F" passes, "12@" fails because the trailing empty part is dropped and one
   // part remains, and "@5" fails on the empty first part.
   private boolean isValidNotiId(String notiID)
   {
      // notiID is expected as NotificationID@AppUUID
      if (notiID == null)
      {
         Log.e( logTag, "notiID is null" );
         return false;
      }
      else if(notiID.isEmpty())
      {
         Log.e( logTag, "notiID is empty" );
         return false;
      }
      
      String trimmedNotiID = notiID.trim();
      
      String[] splitedNotiID = trimmedNotiID.split("@");
      if (splitedNotiID.length != 2)
      {
         Log.e( logTag, "split notiID get wrong format" );
         return false;
      }

      String NotificationID = splitedNotiID[0];
      String AppUUID = splitedNotiID[1];

      if(!isValidId(NotificationID))
      {
         Log.e( logTag, "NotificationID invalid" );
         return false;
      }
      
      if(!isValidId(AppUUID))
      {
         Log.e( logTag, "ApplicationID invalid" );
         return false;
      }
      
      return true;
   }
   
   private boolean isValidAppIds(String appIDs)
   {
      {
         // appIDs can be set to empty or "*"
         // otherwise appIDs is a single AppID or a list of AppIDs separated by comma
         if (appIDs == null)
         {
            Log.e( logTag, "appIDs is null" );
            return false;
         }

         // Both tests are true for the same input, an empty string.
         if ( appIDs.isEmpty() || appIDs.equals("")) 
            return true; 
         
         if(appIDs.equals("*"))
            return true;
         
         // Each piece is checked on its own. "1, 2" passes because isValidId trims " 2", "1,,2"
         // fails on the empty middle piece, and a trailing comma in "1,2," is dropped by split.
         String[] splitedappIDs = appIDs.split(",");
         for (String appID : splitedappIDs) 
         {
            if(!isValidId(appID))
               return false;
         }
      }
      
      return true;
   }
   
   // Only the format is checked, and the decoded number is thrown away; Long.decode takes an
   // optional sign with decimal, 0x, # or leading-0 octal forms. A value beyond the long range
   // fails as a format error.
   private boolean isValidId(String id)
   {
      if (id == null)
      {
         Log.e( logTag, "id is null" );
         return false;
      }
      else if(id.isEmpty())
      {
         Log.e( logTag, "id is empty" );
         return false;
      }

      try 
      {
         Long.decode(id.trim());
      } 
      catch (NumberFormatException nfe) 
      {
         Log.e( logTag, "wrong id format : " + id );
         return false;
      }
      
      return true;
   }

   // This gets called to notify Controlled Device of changes to the NotiAppListUpdate
   // related to the list of Remote Applications supported by the Controlled Device
   @Override
   public void onFirstValue(String changedList)
   {
      Log.d( logTag, "onNotiAppListChanged, changedAppIds = " + changedList );
      // While the interface is down the new list is dropped, and the stored value keeps its old
      // content.
      if(MirrorLinkServer2.isNcmInterfaceUp())
      {
         mNotiAppListUpdate = changedList;
         firePropertyChange2("NotiAppListUpdate", null, mNotiAppListUpdate );
      }
   }
   
   // This gets called to notify Controlled Device of a new Notification in
   // particular an Alert Notification or an Update Notification
   @Override
   public void onSecondValue(String notiID)
   {
      Log.d( logTag, "onActiveNotiEvent, notiID = " + notiID );
      // As with the application list, a notification ID that arrives while the interface is down
      // is neither stored nor evented.
      if(MirrorLinkServer2.isNcmInterfaceUp())
      {
         mActiveNotiEvent = notiID;
         firePropertyChange2("ActiveNotiEvent", null, mActiveNotiEvent);
      }
   }

   // Allows Controlled Device to provide human-readable text to describe Remote Application
   // in context of an Alert Notification
   @UpnpAction( name="GetNotification", out={
         @UpnpOutputArgument(name = "Notification", stateVariable = "A_ARG_TYPE_Notification" )
   })
   public String getNotification( 
         @UpnpInputArgument( name="ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileID,
         @UpnpInputArgument( name="NotiID", stateVariable = "A_ARG_TYPE_NotiID") String notiID ) throws ActionException
   {
      Log.d( logTag, "getNotification, ProfileID = " + profileID + ", NotiID = " + notiID );

      if (profileID == null) 
      {
         throw new ActionException( ServiceError.INVALID_PROFILE_ID.getCode(), ServiceError.INVALID_PROFILE_ID.getMessage());
      } 
      else if ( notiID == null ) 
      {
         // A null NotiID gets the same code and message as a malformed one.
         throw new ActionException( ServiceError.BAD_APPID.getCode(), "Bad NotiID");
      } 
      else if ( !isValidNotiId(notiID) ) 
      {
         throw new ActionException( ServiceError.BAD_APPID.getCode(), "Bad NotiID");
      } 

      String ret = "";
      ConfigStore notiCalllback = serverManager.getNotiCallback();
      if (notiCalllback != null) 
      {
         // The untrimmed NotiID is passed on, even though it was trimmed for validation.
         ret = notiCalllback.getLabel(notiID);
      }

      return ret;
   }

   public PropertyChangeSupport getPropertyChangeSupport()
   {
      return propertyChangeSupport;
   }

   // Action to return a list of Remote Applications that are supported by the Controlled Device
   @UpnpAction( name="GetSupportedApplications", out={@UpnpOutputArgument(name = "AppIDs", stateVariable = "A_ARG_TYPE_AppID") })
   public String getSupportedApplications( @UpnpInputArgument( name="ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileID  ) throws ActionException
   {
      Log.d( logTag, "getSupportedApplications, ProfileID = " + profileID );

      if (profileID == null) 
      {
         throw new ActionException( ServiceError.INVALID_PROFILE_ID.getCode(), ServiceError.INVALID_PROFILE_ID.getMessage());
      } 

      String ret = "";
      ConfigStore notiCalllback = serverManager.getNotiCallback();
      if (notiCalllback != null) 
      {
         // The ID list comes from the ConfigStore name, and it stays empty when no store is
         // registered.
         ret = notiCalllback.getName();
      }

      return ret;
   }

   // Delivery of a human-readable action from the VNC client to the Mobile Device
   @UpnpAction(name="InvokeNotiAction")
   public void invokeNotiAction(
         @UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileID,
         @UpnpInputArgument(name = "NotiID", stateVariable = "A_ARG_TYPE_NotiID") String notiID,
         @UpnpInputArgument(name = "ActionID", stateVariable = "A_ARG_TYPE_ActionID") String actionID) throws ActionException
   {
      Log.d( logTag, "invokeNotiAction, ProfileID = " + profileID + ", NotiID = " + notiID + ", ActionID = " + actionID );
      if (profileID == null) 
      {
         throw new ActionException( ServiceError.INVALID_PROFILE_ID.getCode(), ServiceError.INVALID_PROFILE_ID.getMessage());
      } 

      // Unlike getNotification, a bad or null NotiID here, or a non-numeric ActionID, is reported
      // as INVOKE_ACTION_FAILED and not as BAD_APPID.
      if ( !isValidNotiId(notiID) || !isValidId(actionID) ) 
      {
         throw new ActionException(ServiceError.INVOKE_ACTION_FAILED.getCode(), ServiceError.INVOKE_ACTION_FAILED.getMessage());
      } 
      
      // The unsigned 32-bit ProfileID is converted through TmServerManager.toProfileId before it
      // goes to the callback.
      int iProfileID = TmServerManager.toProfileId( profileID.getValue().longValue() );
      // Failures inside the callback are logged and reported to the client as
      // INVOKE_ACTION_FAILED.
      try
      {
         ConfigStore notiCalllback = serverManager.getNotiCallback();
         if (notiCalllback != null) 
         {
            notiCalllback.setValue( iProfileID, notiID, actionID );
         }
      }
      catch(Exception e)
      {
         Log.i( logTag, "" + e);
         throw new ActionException(ServiceError.INVOKE_ACTION_FAILED.getCode(), ServiceError.INVOKE_ACTION_FAILED.getMessage());
      }
   }

   // Allows VNC Client to specify Remote Applications that are to be supported by the Controlled Device
   @UpnpAction(name="SetAllowedApplications")
   public void setAllowedApplications(
         @UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileID,
         @UpnpInputArgument(name = "AppIDs", stateVariable = "A_ARG_TYPE_AppID") String allowedAppIDs ) throws ActionException
   {
      Log.d( logTag, "setAllowedApplication, ProfileID = " + profileID + ", appIDs = " + allowedAppIDs );
      // A missing argument becomes an empty string, which isValidAppIds accepts.
      if (allowedAppIDs == null)
         allowedAppIDs = "";

      if (profileID == null) 
      {
         throw new ActionException( ServiceError.INVALID_PROFILE_ID.getCode(), ServiceError.INVALID_PROFILE_ID.getMessage());
      } 

      if (!isValidAppIds(allowedAppIDs)) 
      {
         throw new ActionException(ServiceError.BAD_APPID.getCode(), ServiceError.BAD_APPID.getMessage());
      } 

      ConfigStore notiInterface = serverManager.getNotiCallback();
      if (notiInterface != null) 
      {
         // The raw argument is passed on as it is: empty, "*" or a comma list of IDs.
         notiInterface.getValue(allowedAppIDs);
      }
   }
}
