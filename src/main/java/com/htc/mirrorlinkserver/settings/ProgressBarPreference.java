/*
 * A preference row that starts a bulk certificate task when clicked and shows that task's progress
 * in place of its summary. onClick checks the network through the hosting SettingsActivity and,
 * depending on the value given to setAction, registers progressReceiver for that task's update and
 * done actions. It then broadcasts the start request locally and disables the row. Update
 * broadcasts refresh the bar and a "current/max" label. A done broadcast unregisters the receiver,
 * brings the summary back and re-enables the row. Progress values and visibility live in fields,
 * so onBindView can restore them whenever the row's view is rebuilt.
 */
package com.htc.mirrorlinkserver.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.mirrorlinkserver.R;

public class ProgressBarPreference extends Preference {
    private static final String TAG = "[MirrorLinkServer]" + ProgressBarPreference.class.getSimpleName();
    
    /**
     * Defaults to 0, which matches no case in onClick, so clicks start nothing until setAction is
     * called.
     */
    private int action = 0;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView summaryText;
    /**
     * Kept across view rebinding, because the preference's views can be replaced while a task is
     * running.
     */
    private boolean showingProgress = false;
    private int progressMax = 0;
    private int progressCurrent = 0;
    private SettingsActivity settingsActivity;
    private Context context;
    
    public ProgressBarPreference(Context context) {
        super(context);
        this.context = context;
    }

    public ProgressBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ProgressBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ProgressBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }
    
    /**
     * Needs the views found in onBindView, since every branch dereferences them. INVISIBLE is used
     * rather than GONE, so both parts keep their layout space and the row does not resize.
     */
    private void setProgressVisible(final boolean visible) {
        showingProgress = visible;
        if (visible) {
            progressLayout.setVisibility(View.VISIBLE);
            summaryText.setVisibility(View.INVISIBLE);
            progressBar.setMax(progressMax);
            progressBar.setProgress(progressCurrent);
            progressText.setText(progressCurrent + "/" + progressMax);
        }
        else {
            progressLayout.setVisibility(View.INVISIBLE);
            summaryText.setVisibility(View.VISIBLE);
        }
    }
    
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // This local action is the broadcast's action string and hides the preference's
                // action field inside this method.
                String action = intent.getAction();
                if (action != null && !action.isEmpty()) {
                    Log.d(TAG, "onReceive : " + action);
                    
                    
                    if (action.equals("com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK") ||
                            action.equals("com.htc.mirrorlinkserver.intent.UPDATE_CERT_DOWNLOAD")) {
                        progressMax = intent.getIntExtra("EXTRA_PROGRESS_MAX", 0);
                        progressCurrent = intent.getIntExtra("EXTRA_PROGRESS_CURRENT", 0);
                        // A max of 0 is ignored and the bar is left as it was. For example, max 10
                        // with current 4 shows "4/10" and a bar at 40 percent.
                        if (progressMax != 0) {
                            progressBar.setMax(progressMax);
                            progressBar.setProgress(progressCurrent);
                            progressText.setText(progressCurrent + "/" + progressMax);
                            setProgressVisible(true);
                        }
                    } else if (action.equals("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE") ||
                            action.equals("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_ALL_DONE")) {
                        // Unregisters on completion so the next click can register afresh. The
                        // receiver handles both tasks' actions, but each filter lists only its own
                        // task's actions.
                        LocalBroadcastManager.getInstance(ProgressBarPreference.this.context).unregisterReceiver(this);
                        setProgressVisible(false);
                        setSelectable(true);
                    }
                }
            }
        }
    };
    
    /**
     * The receiver is registered before the request goes out, so progress replies to it are not
     * missed. setSelectable(false) blocks further clicks until a done broadcast, which also avoids
     * registering the same receiver twice.
     */
    private void startRevocationCheck() {
        IntentFilter filter = new IntentFilter("com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK");
        filter.addAction("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE");
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, filter);
        Intent intent = new Intent("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK_ALL");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        setSelectable(false);
    }
    
    private void startCertDownload() {
        IntentFilter filter = new IntentFilter("com.htc.mirrorlinkserver.intent.UPDATE_CERT_DOWNLOAD");
        filter.addAction("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_ALL_DONE");
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, filter);
        Intent intent = new Intent("com.htc_mirrorlinkserver.intent.DOWNLOAD_ALL_CERTIFICATION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        setSelectable(false);
    }
    
    /**
     * Must be called before the row is clicked, since it also sets settingsActivity, which onClick
     * uses. The preference's context must be a SettingsActivity, or the cast throws.
     */
    public void setAction(int action) {
        this.action = action;
        this.settingsActivity = (SettingsActivity) context;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        summaryText = (TextView) view.findViewById(android.R.id.summary);
        // Reapplies the stored state to the freshly bound views, including an in-progress bar.
        setProgressVisible(showingProgress);
    }
    
    @Override
    protected void onClick() {
        super.onClick();
        
        // No view has been bound yet, so there is no progress UI to drive.
        if (progressBar == null) {
            return;
        }
        
        if (settingsActivity.hasNetworkConnection()) {
            // 1: revocation check, 2: certificate download
            switch (action) {
                case 1:
                    startRevocationCheck();
                    break;
                case 2:
                    startCertDownload();
                    break;
            }
        } else {
            Toast.makeText(context, "Network connection is needed", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The layout must contain progress_layout, progress_bar, progress_text and the platform
        // summary id that onBindView looks up.
        return li.inflate(R.layout.progress_bar_pref, parent, false);
    }

}
