/*
 * Bound Android service that exposes RTP audio session control to local clients through
 * LocalBinder, which checks arguments and delegates to one RtpManager built in onCreate. Errors
 * the manager reports through errorListener become message 300 on messageHandler, which asks the
 * manager to stop the matching session. Launching an RTP server also checks the global Do Not
 * Disturb state, may open the notification-policy access screen, and raises several stream
 * volumes. Unbinding stops all sessions, and destroying the service releases the manager.
 */
package com.htc.mirrorlinkserver.audioservice;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.htc.mirrorlinkserver.model.Application;

import java.net.URI;
import java.util.List;

public class RtpAudioService extends Service {
	private final String tag = "[MirrorLinkServer]" + RtpAudioService.class.getSimpleName();

	/**
	 * Built in onCreate via initialize and cleared in onDestroy; binder methods other than
	 * reserveProfile use it without a null check, so they assume the service is still alive.
	 */
	private RtpManager sessionManager = null;
	private LocalBinder binder = null;
	/**
	 * Set in onCreate; launchRtpServer and openDoNotDisturbSettings read it on N and later.
	 */
	private NotificationManager mNM;

	public class LocalBinder extends Binder {
		/**
		 * Default sessionType for launchRtpServer when the caller passes no AudioSessionInfo;
		 * reserveProfile overwrites it.
		 */
		private int payloadSize = 1400;

		/**
		 * Succeeds only when the manager exists and has no server for appid, and then the profile
		 * becomes the default session type, e.g. reserveProfile(5, 2) then launchRtpServer(5, c,
		 * null) builds info with sessionType 2.
		 */
		public boolean reserveProfile(int appid, int profile) {
			boolean reserveStatus = false;
			if (sessionManager != null && !sessionManager.hasServer(appid)) {
				payloadSize = profile;
				reserveStatus = true;
			}
			return reserveStatus;
		}

		public void releaseSession(int appid, int profile) {
			sessionManager.applyServerControl(appid, profile);
		}

		public List<String> getClientUriList() {
			return sessionManager.getRtpClientUris();
		}

		/**
		 * An appID of 0 is refused with false; any other id is handed to the manager and reports
		 * true whatever the manager does with it.
		 */
		public boolean terminateRtpClient(int appID, int profileID) {
			boolean terminateRTPClientStatus;
			if (appID != 0) {
				sessionManager.terminateRtpClient(appID, profileID);
				terminateRTPClientStatus = true;
			} else {
				Log.d(tag, "terminateRtpClient Failed appid is 0");
				terminateRTPClientStatus = false;
			}
			return terminateRTPClientStatus;
		}

		public List<String> getServerUriList() {
			return sessionManager.getRtpServerUris();
		}

		/**
		 * Same rule as terminateRtpClient: appID 0 gives false, any other id is delegated and
		 * gives true.
		 */
		public boolean terminateRtpServer(int appID, int profileID) {
			boolean terminateRTPServerStatus;

			if (appID != 0) {
				sessionManager.terminateRtpServer(appID, profileID);
				terminateRTPServerStatus = true;
			} else {
				Log.d(tag, "terminateRtpServer Failed appid is 0");
				terminateRTPServerStatus = false;
			}

			return terminateRTPServerStatus;
		}

		public RtpManager.StreamStatus getSessionInfo() {
			return sessionManager.getStatus();
		}

		/**
		 * A null callback returns false and leaves any listener set earlier in place.
		 */
		public boolean registerCallback(AudioCallback callback) {
			boolean status = false;
			if (callback != null) {
				sessionManager.setStatusListener(callback);
				status = true;
			}
			return status;
		}

		public void setChannelMap(boolean isLocalMic, int index, int[] array) {
			sessionManager.updateRtpServers(isLocalMic, index, array);
		}

		public void setContext(Context ctx) {
			sessionManager.setContext(ctx);
		}

		public void setByteValues(byte headUnitLevel, byte moduleLevel) {
			sessionManager.notifyDeviceStatus(headUnitLevel, moduleLevel);
		}

		public List<Application> getApplicationList() {
			Log.d(tag, "getApplicationList Request Received");
			return RtpAudioService.this.sessionManager.getAudioList();
		}

		/**
		 * Returns null when clientID is 0, catID is -1 or the manager yields no URI; on success it
		 * handles Do Not Disturb and volume before returning the URI string.
		 */
		public String launchRtpServer(int clientID, int catID, AudioSessionInfo info) {
			String serverUri = null;
			if (clientID != 0 && (-1 != catID)) {
				if (info == null) {
					info = new AudioSessionInfo();
					info.sessionType = payloadSize;
				}

				URI uri = sessionManager.launchRtpServer(clientID, catID, info);
				if (uri != null) {

					openDoNotDisturbSettings();

					try {
						// Volumes are raised unless Do Not Disturb is on and, on N or later,
						// notification-policy access is missing; e.g. zen_mode 1 on N with access
						// denied skips raising, while below N it raises anyway.
						int def = Settings.Global.getInt(getContentResolver(), "zen_mode");// 读全局的勿打扰模式值
						if (def != 0) {//打开了
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
									&& mNM.isNotificationPolicyAccessGranted()) {
								raiseVolumes();//把音量设置大一点
							}
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)//针对N以下的系统版本
								 raiseVolumes();//把音量设置大一点
						}else{
							raiseVolumes();
						}
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}

					serverUri = uri.toString();
					Log.d(tag, "launchRtpServer success serverUri=" + serverUri);
				} else {
					Log.d(tag, "launchRtpServer Failed serverUri=null");
				}
			} else {
				Log.d(tag, "launchRtpServer Failed appid = 0 and profile = -1");
			}

			return serverUri;
		}

		/**
		 * Same argument rule as launchRtpServer, but without Do Not Disturb or volume handling;
		 * returns null on failure.
		 */
		public String launchRtpClient(int clientID, int catID) {
			String serverUri = null;
			if (clientID != 0 && (-1 != catID)) {
				URI uri = sessionManager.launchRtpClient(clientID, catID);
				if (uri != null) {
					serverUri = uri.toString();

				} else {
					Log.d(tag, "launchRtpClient Failed serverUri=null");
				}
			} else {
				Log.d(tag, "launchRtpClient Failed appid = 0 and profile = -1");
			}

			return serverUri;
		}
	}

	/**
	 * Only queues a message, so the stop runs on messageHandler's thread rather than the reporting
	 * one; errorCode is logged but not passed on.
	 */
	ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onSessionError(int errorCode, int profile, boolean isrtpServer) {
			Log.d(tag, "Notify error called Service reason =" + errorCode);
			sendTerminateMessage(errorCode, profile, isrtpServer);
		}
	};

	private void initialize() {
		Log.d(tag, "Initialize RTP Audio Service");
		sessionManager = new RtpManager(errorListener);
		binder = new LocalBinder();
	}

	/**
	 * The what value 300 and both bundle keys must match what messageHandler reads, or the session
	 * is never stopped.
	 */
	private void sendTerminateMessage(int reason, int profile, boolean isrtpServer) {
		Log.d(tag, "Session De-Initialization initiated " +profile);
		Message msg = new Message();
		msg.what = 300;
		Bundle bundle = new Bundle();
		bundle.putInt("Profile ID", profile);
		bundle.putBoolean("RtpServer/RtpClient", isrtpServer);
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}

	private void raiseVolumes(){
		final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if(audioManager !=null) {
			// Each stream is set to 60% of its own maximum, truncated by the int cast, e.g. a
			// maximum of 15 gives 9.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_DTMF, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)*0.6), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}else{
			Log.d(tag,"AudioManager getSystemService is null, set Device volume failed ");
		}
	}

	/**
	 * The settings activity starts only on N or later when access is not granted;
	 * FLAG_ACTIVITY_NEW_TASK is required because it is started from the application context, not
	 * an activity.
	 */
	private void openDoNotDisturbSettings() {//勿扰模式开启且未授权时打开通知策略访问设置

		try {
			int def = Settings.Global.getInt(getContentResolver(), "zen_mode");// 读全局的勿打扰模式值
			if (def != 0) {//打开了
				Log.d(tag,"--open Disturb state--  values=== "+def);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					if (!mNM.isNotificationPolicyAccessGranted()) {
						Log.d(tag,"--is not NotificationPolicyAccessGranted--");
										Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplicationContext().startActivity(intent);
					}
				}
 			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate() {
		Log.d(tag,"onCreate()");
		super.onCreate();
		// Must be set before any client binds, since launchRtpServer reads it.
		mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		initialize();

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag, "On bind in the RTP Sever service");
		return binder;
	}

	@Override
	public void onRebind(final Intent intent) {
		Log.d(tag,"onRebind()");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(tag,"onUnbind()");
		if (intent != null) {
			Log.d(tag, "unbound with App: " + intent.getAction());
		}
		// Runs when all clients have unbound; returning true makes the system call onRebind
		// instead of onBind when a client binds again.
		if(sessionManager != null)
			sessionManager.stopAllSessions();
		return true;
	}

	@Override
	public void onDestroy() {
		Log.d(tag,"onDestroy()");
		super.onDestroy();
		// Once this is null, late terminate messages reaching messageHandler are ignored.
		if(sessionManager!=null) {
			sessionManager.release();
			sessionManager = null;
		}
		if(binder != null)
			binder = null;
	}

	/**
	 * Created without a Looper argument, so it uses the looper of the thread constructing the
	 * service, normally the main thread.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 300:
				Bundle data = msg.getData();
				int profileID = data.getInt("Profile ID");
				boolean isrtpServer = data.getBoolean("RtpServer/RtpClient");
				Log.d(tag, "Terminating in handler thread");
				if (sessionManager != null)
					sessionManager.stopRtpSession(profileID, isrtpServer);
				break;
			default:
				Log.d(tag, "Default case in handler");
			}
		}
	};

}
