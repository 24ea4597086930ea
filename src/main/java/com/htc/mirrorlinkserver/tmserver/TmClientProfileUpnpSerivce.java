/*
 * Exposes the TmClientProfile UPnP service. Remote clients read and write client profiles through
 * the StringResolver held by ServerCallbackHub, while the service tracks still-unused profile IDs
 * in an evented comma-separated variable. The constructor fills the unused list with IDs from 0 to
 * MAX_PROFILE_ID minus one, and each successful setClientProfile removes an entry and republishes
 * the string. Events are fired only while MirrorLinkServer2 reports the NCM interface up. A
 * successful write also enables or disables the shared DataReader, depending on whether the
 * trimmed profile text is empty.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer2;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;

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
import org.jupnp.model.types.UnsignedIntegerTwoBytes;

//decalre the service properties
@UpnpService(serviceId = @UpnpServiceId("TmClientProfile1"), serviceType = @UpnpServiceType(value = "TmClientProfile", version = 1))
@UpnpStateVariables(value = {
    @UpnpStateVariable(name = "A_ARG_TYPE_ClientProfile", defaultValue="", sendEvents = false, datatype="string"),
    @UpnpStateVariable(name = "A_ARG_TYPE_ProfileID", defaultValue="0", sendEvents=false, datatype="ui4"),
    @UpnpStateVariable(name ="A_ARG_TYPE_String", sendEvents=false, datatype="string"),
    @UpnpStateVariable(name ="A_ARG_TYPE_INT", sendEvents=false, datatype="ui4"),
    @UpnpStateVariable(name = "A_ARG_TYPE_Bool", sendEvents=false, datatype="string"),
    @UpnpStateVariable(name = "MaxNumProfiles", datatype = "ui2", defaultValue = "1", sendEvents=false)

})
public class TmClientProfileUpnpSerivce {

    private static final String TAG = "[MirrorLinkServer]" + TmClientProfileUpnpSerivce.class.getSimpleName();

    // Sets both the number of prefilled unused IDs and the MaxNumProfiles answer; with 1, the only
    // ID is 0. It must be at least 1, or the constructor's comma trim calls substring(0, -1) on an
    // empty string and throws.
    private static final int MAX_PROFILE_ID = 1;

    private PropertyChangeSupport changeSupport = null;
    private ServerCallbackHub manager = null;
    // Backing list for mUnusedProfileIDs; the string is rebuilt from it after each successful
    // write.
    private ArrayList<Integer> unusedIds = null;

    @UpnpStateVariable(name = "UnusedProfileIDs", sendEvents = true, datatype = "string", defaultValue = "")
    private String mUnusedProfileIDs = "";

    public TmClientProfileUpnpSerivce () {
        changeSupport = new PropertyChangeSupport(this);
        manager = ServerCallbackHub.getInstance();
        unusedIds = new ArrayList<Integer>();

        // initialize the unusedIds
        String oldValue = mUnusedProfileIDs;
        // With MAX_PROFILE_ID 1 the loop builds "0,", and the next line strips the comma to give
        // "0".
        for (int i=0 ; i < MAX_PROFILE_ID; i++) {
        unusedIds.add(i);
        	mUnusedProfileIDs += Integer.toString(i) + ",";
        }
        mUnusedProfileIDs = mUnusedProfileIDs.substring(0, mUnusedProfileIDs.length() - 1);
        firePropertyChangeIfEnabled(oldValue, mUnusedProfileIDs);
    }

    private void firePropertyChangeIfEnabled(String oldValue, String newValue) {
        // When the interface is down, callers still update the field but no event is fired.
        if (MirrorLinkServer2.isNcmInterfaceUp())
            changeSupport.firePropertyChange("UnusedProfileIDs", oldValue, newValue);
    }

    @UpnpAction(out = { @UpnpOutputArgument(name = "ClientProfile", stateVariable = "A_ARG_TYPE_ClientProfile") })
    public String getClientProfile(@UpnpInputArgument(name="ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileID) throws ActionException {

        ActionCallback cb = manager.getDeviceLockCallback();
        if (cb != null)
            cb.run2();

        // Conversion runs after the lock callback; a failing toProfileId throws its own
        // ActionException unchanged.
        int id = TmServerManager.toProfileId(profileID.getValue());
        String ret = null;
        boolean flag = false;

        // No resolver, no entry for the ID or null XML from ProfileXml.toXml all leave flag false
        // and end in OP_REJECTED.
        StringResolver callback = manager.getProfileDirectoryCallback();
        if (callback != null) {
            ApplicationInfo2 info = callback.findEntry(id);
            if (info != null) {
                ret = ProfileXml.toXml(info);
                if (ret != null) {
                    flag = true;
                }
            }
        }

        if (!flag) {
            throw new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
        }

        return ret;
    }

    @UpnpAction(out = { @UpnpOutputArgument(name = "NumProfilesAllowed", stateVariable = "MaxNumProfiles") })
    public UnsignedIntegerTwoBytes getMaxNumProfiles() throws ActionException {

    	ActionCallback cb = manager.getDeviceLockCallback();
    	if (cb != null)
    	    cb.run2();

    	// Always reports MAX_PROFILE_ID, which matches the MaxNumProfiles default of 1.
    	UnsignedIntegerTwoBytes maxProfiles = new UnsignedIntegerTwoBytes(MAX_PROFILE_ID);
    	return maxProfiles;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return changeSupport;
    }

    @UpnpAction(out = { @UpnpOutputArgument(name = "ResultProfile", stateVariable = "A_ARG_TYPE_ClientProfile") })
    public String setClientProfile(@UpnpInputArgument(name="ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileID, @UpnpInputArgument(name="ClientProfile", stateVariable = "A_ARG_TYPE_ClientProfile") String clientProfile) throws ActionException {

        if(profileID == null) {
            Log.e(TAG, "Invalid ProfileID");
            throw new ActionException(ServiceError.INVALID_PROFILE_ID.getCode(), ServiceError.INVALID_PROFILE_ID.getMessage());
        }

        if(clientProfile == null) {
            Log.e(TAG, "Invalid input Client Profile and provide a default one");
            // Null is replaced so that later trimming works; it has the same effect as an empty
            // profile.
            clientProfile = "";
        }

        Log.d(TAG, "SetClientProfile(ProfileID=" + profileID + ")");
        Log.d(TAG, clientProfile);

        // An empty clientProfile disables the app server callback

        boolean isEnabled = !clientProfile.trim().equals("");
        // isEnabled uses the trimmed text, the same text the resolver receives.
        int id = TmServerManager.toProfileId(profileID.getValue());
        String clientProfileLocal = clientProfile.trim();
        String ret = null;

        StringResolver resolver = manager.getProfileDirectoryCallback();
        if(resolver == null) {
            Log.e(TAG, "Invalid profileDirectoryCallback");
            throw new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
        }

        // resolveName gets the trimmed text; a null reply rejects the write before any unused ID
        // or reader state changes.
        ret = resolver.resolveName(id, clientProfileLocal);
        if(ret == null) {
            Log.e(TAG, "Write Profile XML failed");
            throw new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
        }

        // once the resolveName succeeds
        // remove the ProfileId from unused IDs 
        // update the mUnusedProfileIDs

        String oldValue = mUnusedProfileIDs;
        mUnusedProfileIDs = "";
        // Example with unusedIds [0] and id 0: the first element matches, is removed and the loop
        // stops, so the string becomes "" and the event goes from "0" to "". A repeat call finds
        // an empty list and leaves "".
        Iterator<Integer> itor = unusedIds.iterator();
        while (itor.hasNext()) {
        	int currentID = itor.next();
       		if (currentID != id) {
       			mUnusedProfileIDs +=  Integer.toString(currentID) + ",";
       		} else {
       			unusedIds.remove(0);
       			break;
       		}
        }

        if (mUnusedProfileIDs.endsWith(","))
        	mUnusedProfileIDs = mUnusedProfileIDs.substring(0, mUnusedProfileIDs.length() - 1);

        firePropertyChangeIfEnabled(oldValue, mUnusedProfileIDs);

        // Reached only after resolveName succeeded, and it acts only if a reader is registered.
        DataReader dr = manager.getAppServerCallback();
        if (dr != null)
            dr.setEnabled(isEnabled);

        Log.d(TAG, ret);
        return ret;
    }
}
