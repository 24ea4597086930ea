/*
 * Shows the certificate details of one installed app and lets the user start a certificate
 * download or a revocation check for it. The `certInfo` must be set through `setCertInfo` before
 * the fragment resumes, because `onResume` binds the views and `refreshUi` reads it at once.
 * `refreshUi` fills in the name, icon, version, validation status, expiry dates and entity list,
 * then the fragment registers itself with `SettingsActivity` for list updates until `onPause`. A
 * button click sends a local broadcast request and registers `certDoneReceiver`. When the matching
 * done broadcast arrives, the receiver swaps the progress bar back for the button and unregisters
 * itself.
 */
package com.htc.mirrorlinkserver.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.mirrorlinkserver.R;
import com.htc.mirrorlinkserver.certhandler.AppDevCertInfo;
import com.htc.mirrorlinkserver.certhandler.CertEnums;
import com.htc.mirrorlinkserver.certhandler.CertHandler;
import com.htc.mirrorlinkserver.certhandler.CertUtils;
import com.htc.mirrorlinkserver.model.AppDescriptor;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ContentGroup;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertDetailFragment extends Fragment implements SettingsActivity.AppListListener {

	private static final String TAG = "[MirrorLinkServer]" + CertDetailFragment.class.getSimpleName();

	/**
	 * Set by the cast in `onAttach`; supplies the network check and the listener slot used in
	 * `onResume` and `onPause`.
	 */
	private SettingsActivity settingsActivity;
	private Context context;
	private PackageManager packageManager;

	/**
	 * Opened in `onAttach` on the preference file named after `CertHandler`; only the two period
	 * lengths, in hours, are read here.
	 */
	private SharedPreferences prefs = null;

	/**
	 * Looked up in `updateDownloadButton`, not `initViews`, and cleared in `onDestroy`, so the
	 * receiver null-checks it.
	 */
	private Button downloadButton;
	private ProgressBar progressBar;
	private ListView entityList;

	private EntityAdapter entityAdapter;

	/**
	 * The adapter holds this same list, so the list is cleared and refilled in place and never
	 * replaced; replacing it would leave the adapter showing the old one.
	 */
	private List<EntityItem> entities = new ArrayList<EntityItem>();

	/**
	 * Replaced in `onAwaredAppListChanged` when a newer record with the same application key
	 * arrives.
	 */
	private AppDevCertInfo certInfo;

	/**
	 * One row of the entity list: three strings, each bound to one `TextView` in `entity_item`.
	 */
	private class EntityItem {
		private String title, restrictedUse, nonRestrictedUse;

		public EntityItem(String title, String restrictedUse, String nonRestrictedUse) {
			this.title = title;
			this.restrictedUse = restrictedUse;
			this.nonRestrictedUse = nonRestrictedUse;
		}

		public String getTitle() {
			return title;
		}

		public String getRestrictedUse() {
			return restrictedUse;
		}

		public String getNonRestrictedUse() {
			return nonRestrictedUse;
		}
	}


	/**
	 * Adapter over the shared `entities` list; the item id is just the position.
	 */
	private class EntityAdapter extends BaseAdapter {

		private List<EntityItem> entities;

		private LayoutInflater inflater;

		public EntityAdapter(Context context, List<EntityItem> entities) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.entities = entities;
		}

		@Override
		public int getCount() {
			return entities.size();
		}

		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Inflates only when there is no recycled row; `attachToRoot` is false because the
			// `ListView` adds the row itself.
			if (view == null) {
				view = inflater.inflate(R.layout.entity_item, parent, false);
			}

			EntityItem data = entities.get(position);

			TextView title = (TextView) view.findViewById(R.id.entity_title);
			title.setText(data.getTitle());

			TextView restrictedUse = (TextView) view.findViewById(R.id.restricted_use);
			restrictedUse.setText(data.getRestrictedUse());

			TextView nonRestrictedUse = (TextView) view.findViewById(R.id.non_restricted_use);
			nonRestrictedUse.setText(data.getNonRestrictedUse());

			return view;
		}
	}

	/**
	 * Registered anew on every click for the one done action that matches the request. It handles
	 * the first matching broadcast and then removes itself.
	 */
	private BroadcastReceiver certDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action == null || action.isEmpty())
					return;

				Log.d(TAG, "onReceive : " + action);
				if (action.equals("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_DONE") || action.equals("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE")) {
					if (downloadButton != null)
						downloadButton.setVisibility(View.VISIBLE);

					if (progressBar != null)
						progressBar.setVisibility(View.INVISIBLE);

					// After this, a later done broadcast is ignored until the next click registers
					// the receiver again.
					LocalBroadcastManager.getInstance(CertDetailFragment.this.context).unregisterReceiver(this);
				}
			}
		}
	};

	/**
	 * The list is cleared and the adapter notified before the null check, so a null callback still
	 * leaves an empty list. An empty item list hides the list and its heading. Otherwise each
	 * descriptor adds one row: the title is the app ID, the middle column is the app name and the
	 * last column is the app URL.
	 */
	private void updateEntities(ContentGroup callback) {
		entities.clear();
		entityAdapter.notifyDataSetChanged();
		if (callback == null)
			return;

		ArrayList<AppDescriptor> list = callback.getItems();
		if (list == null || list.isEmpty()) {

			View view = this.getView();
			TextView entityTitle = (TextView) view.findViewById(R.id.cert_entities_title);
			entityTitle.setVisibility(View.GONE);
			entityList.setVisibility(View.GONE);
			return;
		}
		this.getView().findViewById(R.id.cert_entities_title).setVisibility(View.VISIBLE);
		entityList.setVisibility(View.VISIBLE);
		for (AppDescriptor desc : list) {
			entities.add(new EntityItem(desc.getAppId(), desc.getAppName(), desc.getAppUrl()));
		}
		entityAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows how long each kind of use remains allowed, counted from the last query date. Example
	 * with the defaults: one day since the last query gives 86,400 seconds. The restricted date is
	 * now plus (2,592,000 − 86,400) × 1000 ms, 29 days ahead. The non-restricted date is 89 days
	 * ahead.
	 */
	private void updateExpiryText(boolean certified) {
		View view = this.getView();

		TextView restrictedUseExpireText = (TextView) view.findViewById(R.id.restricted_use_expire_text);
		TextView restrictedUseExpireDate = (TextView) view.findViewById(R.id.restricted_use_expire_date);
		TextView nonRestrictedUseExpireText = (TextView) view.findViewById(R.id.non_restricted_use_expire_text);
		TextView nonRestrictedUseExpireDate = (TextView) view.findViewById(R.id.non_restricted_use_expire_date);

		if (certified) {
			// Hours are turned into seconds: 720 h becomes 2,592,000 s and 2160 h becomes
			// 7,776,000 s. An `int` holds this for any realistic setting.
			int drvieBasePeriod = prefs.getInt("Drive_Base_Period", 720) * 60 * 60; // seconds
			int graceBasePeriod = prefs.getInt("Base_Grace_Period", 2160) * 60 * 60; // seconds

			long currMillis = new Date().getTime();

			String date = certInfo.getLastQueryDate();
			if (date == null)
				date = "";

			// If parsing fails, this stays 0, so both dates come out a full period from now.
			long diffSeconds = 0;
			try {
				diffSeconds = CertUtils.secondsBetween(date, CertHandler.getTimestamp());
			} catch (ParseException e) {
				e.printStackTrace();
				// an unparsable date is reset to now, so the full periods are shown
				certInfo.setLastQueryDate(CertHandler.getTimestamp());
			}

			if (diffSeconds < drvieBasePeriod) {
				// The `int` minus `long` is done in `long`, so multiplying by 1000 to get
				// milliseconds cannot overflow here.
				long unfreezeTime = (drvieBasePeriod - diffSeconds) * 1000 + currMillis;
				String formattedTime = DateUtils.formatDateTime(context, unfreezeTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);

				restrictedUseExpireText.setVisibility(View.VISIBLE);
				restrictedUseExpireDate.setVisibility(View.VISIBLE);
				restrictedUseExpireDate.setText(formattedTime);
			} else {
				restrictedUseExpireText.setVisibility(View.GONE);
				restrictedUseExpireDate.setVisibility(View.GONE);
			}

			// Once the elapsed time passes a period, that period's label and date are hidden
			// instead of showing a past time.
			if (diffSeconds < graceBasePeriod) {
				long expiryTime = (graceBasePeriod - diffSeconds) * 1000 + currMillis;
				String formattedTime = DateUtils.formatDateTime(context, expiryTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);

				nonRestrictedUseExpireText.setVisibility(View.VISIBLE);
				nonRestrictedUseExpireDate.setVisibility(View.VISIBLE);
				nonRestrictedUseExpireDate.setText(formattedTime);
			} else {
				nonRestrictedUseExpireText.setVisibility(View.GONE);
				nonRestrictedUseExpireDate.setVisibility(View.GONE);
			}
		} else {
			restrictedUseExpireText.setVisibility(View.GONE);
			restrictedUseExpireDate.setVisibility(View.GONE);
			nonRestrictedUseExpireText.setVisibility(View.GONE);
			nonRestrictedUseExpireDate.setVisibility(View.GONE);
		}
	}

	/**
	 * With no callback items the button is disabled and keeps its previous listener. A certified
	 * app gets a revocation check; any other app gets a certificate download. Each call installs a
	 * fresh listener that captures `application`.
	 */
	private void updateDownloadButton(boolean certified, final Application application, ContentGroup callbackGroup) {
		final boolean revoke = certified;

		downloadButton = (Button) this.getView().findViewById(R.id.cert_download);

		if (callbackGroup == null || callbackGroup.getItems() == null || callbackGroup.getItems().isEmpty()) {
			downloadButton.setEnabled(false);
		} else {
			downloadButton.setEnabled(true);
			if (revoke) {
				downloadButton.setText(R.string.prefs_mirrorlink_revocation_check);
				downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request is sent first, then the receiver is registered, then the
						// button is hidden behind the progress bar. Without a network connection,
						// only a toast is shown.
						if (settingsActivity.hasNetworkConnection()) {
							Log.d(TAG, "do revocation check");
							Intent request = new Intent("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK");
							request.putExtra("EXTRA_PACKAGE_NAME", application.getKey());
							LocalBroadcastManager.getInstance(context).sendBroadcast(request);
							IntentFilter intentFilter = new IntentFilter("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE");
							LocalBroadcastManager.getInstance(context).registerReceiver(certDoneReceiver, intentFilter);
							downloadButton.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(context, "Network connection is needed", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				downloadButton.setText(R.string.prefs_mirrorlink_download_certificate);
				downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (settingsActivity.hasNetworkConnection()) {
							Log.d(TAG, "do certificate download");
							Intent request = new Intent("com.htc_mirrorlinkserver.intent.DOWNLOAD_CERTIFICATION");
							request.putExtra("EXTRA_PACKAGE_NAME", application.getKey());
							LocalBroadcastManager.getInstance(context).sendBroadcast(request);
							IntentFilter intentFilter = new IntentFilter("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_DONE");
							LocalBroadcastManager.getInstance(context).registerReceiver(certDoneReceiver, intentFilter);
							downloadButton.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(context, "Network connection is needed", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}

	/**
	 * A certified app shows green text. Otherwise the first failing stage is named, checking
	 * download, then validation, then revocation. If none of them fails, the text keeps its
	 * previous value but still turns red.
	 */
	private void updateValidationStatus(boolean certified, AppDevCertInfo certInfo) {
		View view = this.getView();

		if (certified) {
			TextView validationContent = (TextView) view.findViewById(R.id.cert_validation_content);
			validationContent.setTextColor(Color.GREEN);
			validationContent.setText(R.string.cert_status_certified);
		} else {
			TextView validationContent = (TextView) view.findViewById(R.id.cert_validation_content);
			if (certInfo.getCertDownloadStatus() != CertEnums.CertValidity.VALID) {
				validationContent.setText(R.string.cert_status_download_failed);
			} else if (certInfo.getCertValidStatus() != CertEnums.CertValidity.VALID) {
				validationContent.setText(R.string.cert_status_validation_failed);
			} else if (certInfo.getCertRevokeStatus() != CertEnums.CertValidity.VALID) {
				validationContent.setText(R.string.cert_status_revoked);
			}
			validationContent.setTextColor(Color.RED);
		}
	}

	/**
	 * Needs the inflated view, so it runs from `onResume`. It must run before any click, because
	 * the click handlers use `progressBar`.
	 */
	private void initViews() {
		View view = this.getView();

		progressBar = (ProgressBar) view.findViewById(R.id.cert_download_progress);
		entityList = (ListView) view.findViewById(R.id.cert_entities);
		entityList.setAdapter(entityAdapter);
	}

	/**
	 * Reads everything from `certInfo`, then delegates to the four update methods.
	 */
	private void refreshUi() {
		Application application = certInfo.getCertificateInfo();
		ContentGroup list = application.getCallback();
		// Only a `VALID` certificate status counts as certified.
		boolean certified = (certInfo.getCertStatus() == CertEnums.CertValidity.VALID) ? true : false;

		View panelContent = this.getView();

		String appName = "";
		try {
			appName = application.getPackageName();
			// For an uncertified app, or when the package name is missing, the installed app label
			// is used instead. If the key is not installed, `appName` keeps whatever
			// `getPackageName` returned.
			if (!certified || appName == null || appName.isEmpty()) {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(application.getKey(), 0);
				if (appInfo != null)
					appName = packageManager.getApplicationLabel(appInfo).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView title = (TextView) panelContent.findViewById(R.id.cert_app_name);
		title.setText(appName);

		Drawable icon = null;
		try {
			icon = packageManager.getApplicationIcon(application.getKey());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ImageView img = (ImageView) panelContent.findViewById(R.id.cert_app_icon);
		img.setImageDrawable(icon);

		// If the package is not found, the text stays "version " with nothing after it.
		String versionName = "version ";
		try {
			versionName += packageManager.getPackageInfo(application.getKey(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView versionText = (TextView) panelContent.findViewById(R.id.cert_app_ver_name);
		versionText.setText(versionName);

		TextView appidText = (TextView) panelContent.findViewById(R.id.cert_app_id);
		appidText.setText("ID : " + certInfo.getPackageName());

		// `updateDownloadButton` runs first because it assigns the `downloadButton` field that the
		// receiver later uses.
		updateDownloadButton(certified, application, list);
		updateValidationStatus(certified, certInfo);
		updateExpiryText(certified);
		updateEntities(list);
	}

	public void setCertInfo(AppDevCertInfo cert) {
		this.certInfo = cert;
	}

	@Override
	public void onAwaredAppListChanged(List<AppDevCertInfo> certList) {
		Log.d(TAG, "onAwaredAppListChanged");
		// Matches on the application key; every matching record replaces `certInfo` and triggers a
		// full refresh.
		for (AppDevCertInfo cert : certList) {
			if (cert.getCertificateInfo().getKey().equals(certInfo.getCertificateInfo().getKey())) {
				certInfo = cert;
				refreshUi();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws `ClassCastException` if the host is not a `SettingsActivity`.
		this.settingsActivity = (SettingsActivity) activity;
		// The adapter, preferences and broadcasts all use this application context rather than the
		// activity.
		this.context = activity.getApplicationContext();
		this.packageManager = context.getPackageManager();
		entityAdapter = new EntityAdapter(context, entities);
		prefs = context.getSharedPreferences(CertHandler.class.getName(), Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.app_detail, null);
	}

	@Override
	public void onDestroy() {
		// Clearing these lets the receiver's null checks skip views after destruction.
		downloadButton = null;
		progressBar = null;
		entityList = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops list updates while the fragment is not visible; `onResume` registers again.
		settingsActivity.setAppListListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are bound before the refresh, and the listener is registered only after the first
		// refresh.
		initViews();
		refreshUi();

		settingsActivity.setAppListListener(this);
	}
}
