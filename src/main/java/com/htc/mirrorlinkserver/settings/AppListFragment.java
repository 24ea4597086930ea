/*
 * Shows the apps known to the MirrorLink service together with their developer certificate status,
 * inside SettingsActivity. On resume the fragment registers itself as the activity's
 * AppListListener, attaches the adapter to the list view and builds rows from the activity's
 * current certificate list. While paused it is unregistered, so lists pushed by the activity only
 * arrive while the view exists. updateAppList turns each certificate record into an AppEntry,
 * reading label, icon and version from the PackageManager, and AppListAdapter draws each entry
 * with a green certified note or a red failure reason. Rows keep the order of the activity's
 * certificate list, so a tapped position can be handed back as an index for the detail screen.
 */
package com.htc.mirrorlinkserver.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.mirrorlinkserver.R;
import com.htc.mirrorlinkserver.certhandler.AppDevCertInfo;
import com.htc.mirrorlinkserver.certhandler.CertEnums;
import com.htc.mirrorlinkserver.model.Application;

import java.util.ArrayList;
import java.util.List;

public class AppListFragment extends Fragment implements SettingsActivity.AppListListener {
    private static final String TAG = "[MirrorLinkServer]" + AppListFragment.class.getSimpleName();

    /**
     * Row model for one app. Values are set once in the constructor and only read afterwards.
     * failureCode is 0 for no failure, 1 for download, 2 for validation and 3 for revocation, as
     * assigned in updateAppList.
     */
    private class AppEntry {
        private CharSequence name;
        private Drawable icon;
        private String version;
        private boolean valid;
        private int failureCode;

        public AppEntry(CharSequence name, Drawable icon, String version, boolean valid,
                int failureCode) {
            this.name = name;
            this.icon = icon;
            this.version = version;
            this.valid = valid;
            this.failureCode = failureCode;
        }

        public CharSequence getName() {
            return name;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getVersion() {
            return version;
        }

        public boolean isValid() {
            return valid;
        }

        public int getFailureCode() {
            return failureCode;
        }

    }

    /**
     * Holds the fragment's own apps list object rather than a copy, so updateAppList changes that
     * list in place and calls notifyDataSetChanged instead of building a new adapter. The view
     * fields only hold the row bound most recently and are looked up again on every getView call.
     */
    private class AppListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<AppEntry> apps;
        private ImageView iconView;
        private TextView nameView;
        private TextView versionView;
        private TextView reasonView;

        public AppListAdapter(Context context, List<AppEntry> apps) {
            // Writes the enclosing fragment's context field; the adapter keeps no context of its
            // own.
            AppListFragment.this.context = context;
            inflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in. attachToRoot is false because ListView
            // adds the row to itself.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_item, parent, false);
            }

            AppEntry app = apps.get(position);

            iconView = (ImageView) convertView.findViewById(R.id.app_icon);
            iconView.setImageDrawable(app.getIcon());

            nameView = (TextView) convertView.findViewById(R.id.app_name);
            nameView.setText(app.getName());

            versionView = (TextView) convertView.findViewById(R.id.app_version);
            versionView.setText(app.getVersion());

            reasonView = (TextView) convertView.findViewById(R.id.app_cert_failed_reason);
            // When the entry is valid, failureCode is ignored and only the certified text is
            // shown.
            if (app.isValid()) {
                reasonView.setText(R.string.cert_status_certified);
                reasonView.setTextColor(Color.GREEN);
            } else {
                // The code names the first stage that failed in updateAppList, checked in the
                // order download, validation, revocation.
                switch (app.getFailureCode()) {
                    case 1:
                        reasonView.setText(R.string.cert_status_download_failed);
                        break;
                    case 2:
                        reasonView.setText(R.string.cert_status_validation_failed);
                        break;
                    case 3:
                        reasonView.setText(R.string.cert_status_revoked);
                        break;
                }
                reasonView.setTextColor(Color.RED);
            }
            return convertView;
        }
    }

    private PackageManager packageManager;
    private List<AppEntry> apps;
    private ListView appListView;
    private AppListAdapter adapter;
    private SettingsActivity settingsActivity;
    private Context context;

    /**
     * Three outcomes. A null list shows the empty text. An empty list shows the spinner while the
     * activity still reports isBound, meaning no reply has come yet, and otherwise the empty text.
     * Any other list fills the rows. getView() is dereferenced, so this may only run while the
     * view exists: from onResume, or through the listener, which is set only while resumed.
     */
    private void updateAppList(final List<AppDevCertInfo> certList) {
        Log.d(TAG, "updateMirrorLinkAwaredApplication");

        // Clears and notifies first, so old rows never stay on screen when the new list is null or
        // empty.
        apps.clear();
        adapter.notifyDataSetChanged();

        View view = getView();
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.app_list_progress_bar);
        TextView emptyText = (TextView) view.findViewById(R.id.app_list_empty);
        
        if (certList == null) {
            emptyText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            appListView.setVisibility(View.INVISIBLE);
        } else if (certList.isEmpty()) {
            appListView.setVisibility(View.INVISIBLE);
            if (settingsActivity.isBound()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            emptyText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            appListView.setVisibility(View.VISIBLE);
           
            for (AppDevCertInfo info : certList) {
                Application appInfo = info.getCertificateInfo();
                // valid comes only from the overall status. failureCode keeps the first stage that
                // is not VALID. For example, download VALID with validation and revocation both
                // failing gives 2.
                boolean valid = info.getCertStatus() == CertEnums.CertValidity.VALID;
                int failureCode = 0;
                if (info.getCertDownloadStatus() != CertEnums.CertValidity.VALID) {
                    failureCode = 1;
                } else if (info.getCertValidStatus() != CertEnums.CertValidity.VALID) {
                    failureCode = 2;
                } else if (info.getCertRevokeStatus() != CertEnums.CertValidity.VALID) {
                    failureCode = 3;
                }
                
                // The record's key is the package looked up in PackageManager. getPackageName
                // supplies the name to display.
                String pkgName = appInfo.getKey();
                String appName = appInfo.getPackageName();
                Drawable appIcon = null;
                String versionName = "version ";

                try {
                    // The installed app's label replaces the name for invalid entries or when no
                    // name was given. If the package is not installed, the exception skips both
                    // label and icon, so the name stays as read and the icon stays null.
                    if (!valid || appName == null || appName.isEmpty()) {
                        ApplicationInfo appInfoFromPm = packageManager.getApplicationInfo(pkgName, 0);
                        if (appInfoFromPm != null) {
                            appName = packageManager.getApplicationLabel(appInfoFromPm).toString();
                        }
                    }
                    appIcon = packageManager.getApplicationIcon(pkgName);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                
                // Kept in its own try so a missing version cannot discard the label and icon
                // already read. A versionName of "2.1" yields "version 2.1"; on failure the text
                // stays "version ".
                try {
                    versionName += packageManager.getPackageInfo(pkgName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                AppEntry app = new AppEntry(appName, appIcon, versionName, valid, failureCode);
                apps.add(app);
            }

            // One notification after all rows are added, instead of one per row.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAwaredAppListChanged(List<AppDevCertInfo> certList) {
        Log.d(TAG, "onAwaredAppListChanged");
        updateAppList(certList);
    }
    
    /**
     * Creates the list and adapter here, before any view exists, so onResume can attach them and
     * the listener never sees a null adapter. The host must be a SettingsActivity, or the cast
     * throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settingsActivity = (SettingsActivity) activity;
        context = activity;
        packageManager = context.getPackageManager();
        apps = new ArrayList<AppEntry>();
        adapter = new AppListAdapter(context, apps);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned view is not yet attached to the container.
        return inflater.inflate(R.layout.app_list, null);
    }

    @Override
    public void onDestroy() {
        // The adapter still refers to the cleared list after the field is set to null.
        if (apps != null) {
            apps.clear();
        }
        apps = null;
        appListView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops list updates while paused, because updateAppList reaches into the view.
        settingsActivity.setAppListListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsActivity.setAppListListener(this);

        // The list view is looked up again on each resume because the activity swaps this fragment
        // in and out with replace transactions, which can recreate its view.
        View view = getView();
        appListView = (ListView) view.findViewById(R.id.app_list_view);
        appListView.setAdapter(adapter);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used as an index into the activity's certList. This is valid
                // because rows were added in that list's order.
                settingsActivity.showCertDetail(position);
            }
        });

        // Pulls the current list directly, since any update sent while paused was not delivered
        // here.
        updateAppList(settingsActivity.getCertList());
    }

}
