/*
 * Keeps applications in a Hashtable keyed by integer id and carries the whole set through Android
 * parcels as a typed list of Application. The parcel constructor stores each entry under its own
 * getId(). A later entry with the same id replaces the earlier one. Hashtable iteration order is
 * not fixed, so the order of the written list, and of getApplications, can differ from insertion
 * order.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ApplicationRegistry
implements Parcelable {
    public static Parcelable.Creator<ApplicationRegistry> CREATOR = new Parcelable.Creator<ApplicationRegistry>(){

        public ApplicationRegistry createFromParcel(Parcel parcel) {
            return new ApplicationRegistry(parcel);
        }

        public ApplicationRegistry[] newArray(int size) {
            return new ApplicationRegistry[size];
        }
    };
    private Hashtable<Integer, Application> applications = null;
    private final String TAG = "[MirrorLinkServer]" + ApplicationRegistry.class.getSimpleName();

    public ApplicationRegistry() {
        this.applications = new Hashtable();
    }

    private ApplicationRegistry(Parcel parcel) {
        Log.d(this.TAG, "Unmarshall ApplicationList");
        ArrayList<Application> arrayList = new ArrayList<Application>();
        parcel.readTypedList(arrayList, Application.CREATOR);
        if (arrayList != null) {
            this.applications = new Hashtable();
            Log.d(this.TAG, "# Applications: " + arrayList.size());
            Iterator<Application> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                Application application = iterator.next();
                this.applications.put(application.getId(), application);
            }
        }
    }

    /**
     * Does nothing for a null or empty list and skips null entries. Each other entry goes through
     * putApplication under its own getId(), so an application whose id is 0 is silently left out.
     */
    public void addApplications(List<Application> list) {
        if (list != null && list.size() > 0) {
            Iterator<Application> iterator = list.iterator();
            while (iterator.hasNext()) {
                Application application = iterator.next();
                if (application == null) continue;
                this.putApplication(application.getId(), application);
            }
        }
    }

    public void clearApplications() {
        this.applications.clear();
    }

    public int describeContents() {
        return 0;
    }

    public Application getApplication(int id) {
        return this.applications.get(id);
    }

    /**
     * Collections.list copies the table's values into a new ArrayList. Adding to or removing from
     * the result does not change the registry.
     */
    public ArrayList<Application> getApplications() {
        return Collections.list(this.applications.elements());
    }

    /**
     * Returns false and stores nothing when id is 0 or application is null. Otherwise it replaces
     * any entry under that id and returns true. The key is the id argument, which need not equal
     * application.getId().
     */
    public boolean putApplication(int id, Application application) {
        if (id != 0 && application != null) {
            this.applications.put(id, application);
            return true;
        }
        return false;
    }

    public void removeApplication(int id) {
        this.applications.remove(id);
    }

    public void writeToParcel(Parcel parcel, int flags) {
        ArrayList<Application> arrayList = Collections.list(this.applications.elements());
        Log.d(this.TAG, "Applist count to Parcel: " + arrayList.size());
        parcel.writeTypedList(arrayList);
    }

}
