/*
 * Hosts the settings screens and keeps the list of app certificates obtained from the MirrorLink
 * service through local broadcasts. onCreate registers responseReceiver, binds the service and
 * shows the preference fragment. Each onResume, and each READY_FOR_SHOW_CERTIFICATE notice,
 * broadcasts REQUEST_APP_LIST. A RESPONSE_APP_LIST reply refills certList, clears bound and passes
 * the list to whichever AppListListener is set. Navigation replaces the content view and adds a
 * back stack entry: preferences to app list through onViewCertificate, then app list to
 * certificate detail through showCertDetail.
 */
package com.htc.mirrorlinkserver.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.htc.mirrorlinkserver.certhandler.AppDevCertInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity implements ServiceConnection, SettingsPreferenceFragment.CertViewerListener {
    private static final String TAG = "[MirrorLinkServer]" + SettingsActivity.class.getSimpleName();
    
    public interface AppListListener {
        public void onAwaredAppListChanged(List<AppDevCertInfo> certList);
    }
    
    private Context context;
    private SettingsPreferenceFragment settingsFragment;
    private AppListFragment appListFragment;
    private CertDetailFragment certDetailFragment;
    private FragmentManager fragmentManager;
    private LocalBroadcastManager broadcastManager;
    private ConnectivityManager connectivityManager;
   
    /**
     * Set true right after bindService and false once a reply list arrives. In effect it means no
     * list has been received yet, and AppListFragment uses it to choose between the spinner and
     * the empty message.
     */
    private boolean bound = false;

    /**
     * One list object for the activity's lifetime, refilled in place, so a reference obtained from
     * getCertList sees later updates.
     */
    private List<AppDevCertInfo> certList;
    private AppListListener appListListener;
    
    /**
     * Both actions lead to a refreshed list. A ready notice triggers a new request, and a response
     * fills certList.
     */
    BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && !action.isEmpty()) {
                    Log.d(TAG, "onReceive : " + action);
                    
                    if (action.equals("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE")) {
                        Intent requestIntent = new Intent("com.htc.mirrorlinkserver.intent.REQUEST_APP_LIST");
                        LocalBroadcastManager.getInstance(SettingsActivity.this.context).sendBroadcast(requestIntent);
                    } else if (action.equals("com.htc.mirrorlinkserver.intent.RESPONSE_APP_LIST")) {
                        // The list is carried inside a Bundle extra that uses the same key as the
                        // list inside it.
                        Bundle bundle = intent.getBundleExtra("EXTRA_APP_LIST");
                        ArrayList<AppDevCertInfo> list =
                                bundle.getParcelableArrayList("EXTRA_APP_LIST");
                        // A reply without a list leaves the previous contents and bound unchanged.
                        if (list != null) {
                            certList.clear();
                            for (AppDevCertInfo info : list) {
                                certList.add(info);
                            }
                            
                            bound = false;
                            if (appListListener != null) {
                                appListListener.onAwaredAppListChanged(certList);
                            }
                        }
                    }
                }
            }
            
        }
        
    };

    public List<AppDevCertInfo> getCertList() {
        return certList;
    }
    
    /**
     * index is a row position from AppListFragment; an index outside certList throws
     * IndexOutOfBoundsException. The same CertDetailFragment instance is reused and given new data
     * each time.
     */
    public void showCertDetail(int index) {
        certDetailFragment.setCertInfo(certList.get(index));
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(android.R.id.content, certDetailFragment).addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }
    
    public void setAppListListener(AppListListener appListListener) {
        this.appListListener = appListListener;
    }

    public boolean isBound() {
        return bound;
    }
    
    @Override
    public void onViewCertificate() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(android.R.id.content, appListFragment).addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * True only when an active network exists and reports itself connected. ProgressBarPreference
     * checks this before starting a task.
     */
    public boolean hasNetworkConnection() {
        boolean connected = false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            connected = true;
        }
        
        if (!connected) {
            Log.d(TAG, "No network connection");
        }
        
        return connected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        certList = new ArrayList<AppDevCertInfo>();

        // Registered before binding and before onResume sends its first request, so replies have a
        // receiver.
        IntentFilter filter = new IntentFilter("com.htc.mirrorlinkserver.intent.RESPONSE_APP_LIST");
        filter.addAction("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE");
        broadcastManager.registerReceiver(responseReceiver, filter);
        
        Intent intent = new Intent("com.htc.mirrorlinkserver.mirrorlinkserverservice");
        intent.setPackage("com.htc.mirrorlinkserver");
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        bound = true;
        
        settingsFragment = new SettingsPreferenceFragment();
        settingsFragment.setViewerListener(this);
        appListFragment = new AppListFragment();
        certDetailFragment = new CertDetailFragment();
        
        fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(android.R.id.content, settingsFragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        // Undoes the binding and registration made in onCreate.
        context.unbindService(this);
        broadcastManager.unregisterReceiver(responseReceiver);
        
        settingsFragment.setViewerListener(null);
        settingsFragment = null;
        appListFragment = null;
        certDetailFragment = null;
        
        certList.clear();
        certList = null;
        
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks again on every resume so the list is refreshed after returning to the activity.
        Intent intent = new Intent("com.htc.mirrorlinkserver.intent.REQUEST_APP_LIST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
