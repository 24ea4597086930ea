/*
 * Keeps MirrorLinkApplication objects in a Hashtable keyed by unique id, so adding one whose id is
 * already present replaces the old entry. It crosses process boundaries as a plain typed list:
 * writeToParcel flattens the table's values, and the private Parcel constructor rebuilds the table
 * from each application's own id. The list order follows Hashtable enumeration, not insertion
 * order.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ApplicationList implements Parcelable {

	private final String tag = "[MirrorLinkServer]" + ApplicationList.class.getSimpleName();
	private Hashtable<Integer, MirrorLinkApplication> applications = null;

	public ApplicationList() {
		this.applications = new Hashtable<Integer, MirrorLinkApplication>();
	}
	
	/**
	 * Keys come from getUniqueId without the non-zero check that putApplication applies. A later
	 * entry with the same id overwrites an earlier one.
	 */
	@SuppressWarnings("unused")
	private ApplicationList(Parcel in) {
		Log.d(tag, "Unmarshall ApplicationList");
		ArrayList<MirrorLinkApplication> tmpApplications = new ArrayList<MirrorLinkApplication>();
		in.readTypedList(tmpApplications, MirrorLinkApplication.CREATOR);
		if (tmpApplications != null) {
			applications = new Hashtable<Integer, MirrorLinkApplication>();
			Log.d(tag, "# Applications: " + tmpApplications.size());
			for (MirrorLinkApplication tmpApp : tmpApplications) {
				applications.put(tmpApp.getUniqueId(), tmpApp);
			}
		}
	}

    public static Parcelable.Creator<ApplicationList> CREATOR = new Creator<ApplicationList>() {
        
        @Override
        public ApplicationList createFromParcel(Parcel source) {
        	return new ApplicationList(source);
        }
        
        @Override
        public ApplicationList[] newArray(int size) {
        	return new ApplicationList[size];
        }
    };

	public MirrorLinkApplication getApplication(int uniqueId) {
		return this.applications.get(uniqueId);
	}
	
    /**
     * Builds a new list from the table's values on each call, so changing that list leaves the
     * table unchanged.
     */
    public ArrayList<MirrorLinkApplication> getApplications() {
        return Collections.list(applications.elements());
    }
    
    /**
     * Each non-null application is stored under its own unique id through putApplication, so one
     * whose id is 0 is silently skipped.
     */
    public void addApplications(List<MirrorLinkApplication> applications) {       
        if (applications != null && applications.size() > 0) {
        	for (MirrorLinkApplication application : applications) {
        		if (application != null) putApplication(application.getUniqueId(), application);
        	}
        }
	}

    /**
     * Returns false and stores nothing when the id is 0 or the application is null. For example,
     * putApplication(0, app) leaves the table as it was.
     */
    public boolean putApplication(int uniqueId, MirrorLinkApplication application) {
 		boolean returnStatus = false;
		
		if (uniqueId != 0 && application != null) {
			this.applications.put(uniqueId, application);
			returnStatus = true;
		}
		
		return returnStatus;
	}

    public void clear() {
    	this.applications.clear();
    }
    
    public void removeApplication(int uniqueId) {
    	this.applications.remove(uniqueId);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        final ArrayList<MirrorLinkApplication> tmpApplications = Collections.list(applications.elements());
        Log.d(tag, "Applist count to Parcel: " + tmpApplications.size());
		dest.writeTypedList(tmpApplications);
	}
}
