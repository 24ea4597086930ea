package com.htc.mirrorlinkserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.htc.mirrorlinkserver.audioservice.RtpAudioService;
import com.htc.mirrorlinkserver.cdbserver.CdbServerService;
import com.htc.mirrorlinkserver.model.VncServerInterface;
import com.htc.mirrorlinkserver.net.CertDatabaseHandler;

import java.lang.ref.WeakReference;

/**
 * Service responsible for initializing and starting MirrorLink Server.
 * Also, service handles different intents from UI or other service.
 */
public class MirrorLinkServer extends Service {
	/** Tag for logs */
	private static final String LOG_TAG = "[MirrorLinkServer]"
			+ MirrorLinkServer.class.getSimpleName();
	
	/** Message handler */
	private MessageHandler messageHandler = null;
	
	/** Message codes handled by MessageHandler */
	private static final int HANDLE_START = 1;
	private static final int HANDLE_STOP = 2;
	/**
	 * CHECK_CERT_VALIDITY, NEW_APP_INSTALLED and APP_REMOVED are not purged in onDestroy, so they
	 * can still be handled after it. That is why their cases check the service and its manager
	 * for null.
	 */
	private static final int CHECK_CERT_VALIDITY = 3;
	private static final int NEW_APP_INSTALLED = 4;
	private static final int APP_REMOVED = 5;

	/** MirrorLinkServer2 instance */
	private MirrorLinkServer2 manager = null;
	
	/** PackageInstalledReceiver instance */
	private PackageInstalledReceiver packageInstalledReceiver;
	
	/** Whether a client is connected with mlserver */
	private boolean connected = false;

	/** Whether MirrorLinkServer2 was initialized successfully */
	private boolean initialized = false;

	/**
	 * A receiver to handle user switch and package removal broadcasts.
	 */
	private BroadcastReceiver removalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "Broadcast Received::" + intent);

			// Stopping is posted to the handler instead of called directly, so it runs on the
			// handler's thread after any HANDLE_START already queued.
			if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
				Message msg = Message.obtain();
				msg.what = HANDLE_STOP;
				messageHandler.sendMessage(msg);
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Log.d(LOG_TAG, "ACTION_PACKAGE_REMOVED intent received");
				// Every package removal raises connectionCounter before starting a session. The
				// PACKAGE_UPDATE_COMPLETED local broadcast lowers it again, so each increment
				// expects one matching completion.
				MirrorLinkConnectionReceiver.connectionCounter++;
				Log.d(LOG_TAG, "Counter : "+ MirrorLinkConnectionReceiver.connectionCounter);
				
				MirrorLinkConnectionReceiver.
						startServerSession(getApplicationContext(), intent);
			}
		}
	};
	
    /**
	 * A receiver to handle local package update and session stop broadcasts.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "Broadcast Received::" + intent);

			// These two actions are registered only through LocalBroadcastManager, so they arrive
			// only from senders inside this process.
			if (intent.getAction().equals("com.htc.HTCMirrorLinkServer.PACKAGE_UPDATE_COMPLETED")) {
				Log.d(LOG_TAG, "ML_PACKAGE_UPDATE_COMPLETED intent received");
				// Undoes the increment made on package add or removal, then leaves it to the idle
				// check whether the session ends.
				MirrorLinkConnectionReceiver.connectionCounter--;
				Log.d(LOG_TAG, "Counter : "+ MirrorLinkConnectionReceiver.connectionCounter);
				
				MirrorLinkConnectionReceiver.
						stopSessionIfIdle(getApplicationContext());
			} else if(intent.getAction().equals("com.htc.HTCMirrorLinkServer.STOP_ML_SESSION")) {
				Message msg = Message.obtain();
				msg.what = HANDLE_STOP;
				messageHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Initializes mlservice by registering the broadcast receivers
	 * and initializing {@link MirrorLinkServer2}.
	 */
	private void initServer() {
		Log.i(LOG_TAG, "initMirrorLinkServer()");
		// removalReceiver is registered twice with separate filters. The single unregisterReceiver
		// call in onDestroy removes both registrations.
		IntentFilter userRemoveIntent = new IntentFilter(
				Intent.ACTION_USER_BACKGROUND);
		registerReceiver(removalReceiver, userRemoveIntent);
		IntentFilter packageRemovedIntent = new IntentFilter(
				Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this scheme the filter would never
		// match.
		packageRemovedIntent.addDataScheme("package");
		registerReceiver(removalReceiver, packageRemovedIntent);
		
		IntentFilter updateIntent = new IntentFilter(
				"com.htc.HTCMirrorLinkServer.PACKAGE_UPDATE_COMPLETED");
		updateIntent.addAction("com.htc.HTCMirrorLinkServer.STOP_ML_SESSION");
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				updateIntent);

		// The receivers above are dispatched on the main thread, which is running this method, so
		// none can reach messageHandler before it is set here.
		messageHandler = new MessageHandler(this);
		manager = new MirrorLinkServer2(getApplicationContext());

		// When initialize fails, the manager is shut down here but kept non-null. onDestroy then
		// skips a second shutdown but still calls releaseLock.
		initialized = manager.initialize();

		if (!initialized) {
			Log.e(LOG_TAG, "MirrorLink Server Handler initialization failed");
			manager.shutdown();
		}
	}

	/**
	 * Created in onCreate without a Looper, so it runs on the main thread. The weak reference
	 * keeps queued messages from holding the service after it is destroyed.
	 */
	private static class MessageHandler extends Handler {
		private WeakReference<MirrorLinkServer> serverRef = null;
		
		public MessageHandler(MirrorLinkServer server) {
			serverRef = new WeakReference<MirrorLinkServer>(server);
		}

		@Override
		public void handleMessage(Message msg) {
			MirrorLinkServer secondServer = serverRef.get();
			
			switch (msg.what) {
			case HANDLE_START:
				Log.d(LOG_TAG, "MirrorLink Device Connected");

				secondServer.handleDeviceConnected();
				break;
			case HANDLE_STOP:
				Log.d(LOG_TAG, "MirrorLink Device Removed");

				secondServer.handleDeviceRemoved();
				break;
			case CHECK_CERT_VALIDITY:
				if (secondServer != null && secondServer.manager != null) {
					secondServer.manager.checkCertValidity();
				}
				// For this code, obj is the intent that started the check, passed on so the wake
				// lock AlarmExpiredReceiver took for it is released.
				Intent intent = (Intent) msg.obj;
				if (intent != null) {
					AlarmExpiredReceiver.completeWakefulIntent(intent);
				}
				break;
			case NEW_APP_INSTALLED:
				// obj is the ComponentPackageName extra copied in onStartCommand, not the package
				// from the intent data.
				String newPackageName = msg.obj.toString();

				Log.d(LOG_TAG, "New Application installed : "
						+ newPackageName);

				if (secondServer != null && secondServer.manager != null) {
					secondServer.manager.removeAppCertificate(newPackageName);
				}

				break;
			case APP_REMOVED:
				Log.d(LOG_TAG, "Application Removed");

				String packageName = msg.obj.toString();

				Log.d(LOG_TAG, " Application removed : " + packageName);

				if (secondServer != null && secondServer.manager != null) {
					secondServer.manager.uninstallMlApp(packageName);
				}

				break;
			default:
				break;
			}
		}
	}

	/** Called from {@link MessageHandler} when a MirrorLink device is connected */
	private void handleDeviceConnected() {
		Log.i(LOG_TAG, "onMirrorLinkDeviceConnected()");

		// Shares the lock with the service-connection callbacks and onDestroy, so manager cannot
		// be nulled while this runs.
		synchronized (this) {
			if (manager != null) {
				// When the consent view is shown, the flag is not written here.
				// UserConsentActivity writes it only after the user allows.
				if (com.htc.lib1.b.a_2.a(this)) {
					Intent i = new Intent(this, UserConsentActivity.class);
					// Required to start an activity from a Service context.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					SharedPreferences.Editor editor = getSharedPreferences(
							"com.htc.mirrorlinkserver", Context.MODE_PRIVATE)
							.edit();
					editor.putBoolean("connected_ml_client_once", true);
					editor.apply();
				}

				// Services are bound without waiting for consent. A refusal comes back as an
				// ACTION_STOP broadcast from UserConsentActivity.
				connected = true;
				bindVncService();
				bindAudioService();
				bindCdbService();
				
				// Start the foreground service after binding the services.
                startForeground(R.string.app_name,
                        new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.stat_notify_running_services)
                        .setContentTitle(
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.notifier_service_connected_title))
                        .setContentText(
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.notifier_service_connected_text))
                        .setWhen(0L)
                        .setChannelId("com.htc.mirrorlinkserver-CONNECTED_CHANNEL_ID")
                        .build());
                
                // Just delete the foreground notification channel when device is connected.
                NotificationManager notificationManager = (NotificationManager)getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.
                        deleteNotificationChannel("com.htc.mirrorlinkserver-FOREGROUND_CHANNEL_ID");
			}
		}
	}

	/** Called from {@link MessageHandler} when a MirrorLink device is removed */
	private void handleDeviceRemoved() {
		Log.i(LOG_TAG, "onMirrorLinkDeviceRemoved()");

		synchronized (this) {
			connected = false;
			if (manager != null) {
				manager.stopMlSession();
			}

			// Also reached from onDestroy and may run when nothing was bound. Each unbind method
			// tolerates a service that is not bound.
			unbindVncService();
			unbindAudioService();
			unbindCdbService();
			
            // Release mlservice's foreground notification.
            stopForeground(true);
			Log.i(LOG_TAG, "onMirrorLinkDeviceRemoved()---stopForeground(mlservice)");
		}
	}
	
	/** Service Connection to be bind with VncServer. */
	private ServiceConnection vncConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i(LOG_TAG, "Service Connected: " + name.toString());

			// Locks the service because onDestroy nulls manager under the same lock.
			synchronized (MirrorLinkServer.this) {
				if (binder != null && manager != null) {
					manager.setVncServer(VncServerInterface.Stub.asInterface(binder));
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOG_TAG, "Service Disconnected: " + name.toString());

			synchronized (MirrorLinkServer.this) {
				if (manager != null) {
					manager.setVncServer(null);
				}
			}
		}
	};
	
	/** Bind the service. */
	private Boolean bindVncService() {
		Intent i = new Intent("com.htc.mirrorlinkserver.vncserver.BIND");
		// An explicit package is required, because bindService rejects implicit intents on newer
		// Android releases.
		i.setPackage("com.htc.mirrorlinkserver");

		return bindService(i, vncConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbind the VNC service.
	 * This function is also called when the service is destroyed
	 */
	private void unbindVncService() {
		// onDestroy nulls the connection after unbinding, so any later call skips it.
		if (vncConnection != null) {
			try {
				unbindService(vncConnection);
			} catch (IllegalArgumentException ex) {
				// This occur when service is not running also
				Log.i(LOG_TAG, "Unbind VNC Service failed. Service already unbound.");
			}
		}
	}
	
	/** Service Connection to be bind with AudioService. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i(LOG_TAG, "Service Connected: " + name.toString());

			synchronized (MirrorLinkServer.this) {
				if (binder != null && manager != null) {
					// The cast holds only while the audio service runs in this process and returns
					// its LocalBinder.
					manager.setAudioService((RtpAudioService.LocalBinder) binder);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOG_TAG, "Service Disconnected: " + name.toString());

			synchronized (MirrorLinkServer.this) {
				if (manager != null) {
					manager.setAudioService(null);
				}
			}
		}
	};
	
	/** Bind the service. */
	private Boolean bindAudioService() {
		Intent i = new Intent(
				"com.htc.mirrorlinkserver.audioservice.BIND");
		i.setPackage("com.htc.mirrorlinkserver");

		return bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbind the RTP audio service.
	 * This function is also called when the service is destroyed
	 */
	private void unbindAudioService() {
		if (audioConnection != null) {
			try {
				unbindService(audioConnection);
			} catch (IllegalArgumentException ex) {
				// This occur when service is not running also
				Log.i(LOG_TAG, "Unbind RTP Service failed. Service already unbound.");
			}
		}
	}
	
	/** Service Connection to be bind with CdbService. */
	private ServiceConnection cdbConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(LOG_TAG, "Service Connected: " + name.toString());
			
			if (binder != null) {
				manager.setCdbService((CdbServerService.CdbBinder) binder);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOG_TAG, "Service Disconnected: " + name.toString());
				
			manager.setCdbService(null);
		}
	};
	
	/** Bind the service. */
	private Boolean bindCdbService() {
		Intent i = new Intent("com.htc.mirrorlinkserver.cdbserver.BIND");
		i.setPackage("com.htc.mirrorlinkserver");

		return bindService(i, cdbConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbind the CDB service.
	 * This function is also called when the service is destroyed
	 */
	private void unbindCdbService() {
		if (cdbConnection != null) {
			try {
				unbindService(cdbConnection);
			} catch (IllegalArgumentException ex) {
				// This occur when service is not running also
				Log.i(LOG_TAG, "Unbind CDB Service failed. Service already unbound.");
			}
		}
	}
	
	/**
	 * Register Package installed broadcast receiver.
	 */
	private void registerPackageReceiver() {
		IntentFilter packageInstallIntent = new IntentFilter(
				Intent.ACTION_PACKAGE_ADDED);
		packageInstallIntent.addDataScheme("package");
		registerReceiver(packageInstalledReceiver, packageInstallIntent);
	}

	/**
	 * Unregister Package installed broadcast receiver..
	 */
	private void unregisterPackageReceiver() {
		unregisterReceiver(packageInstalledReceiver);
	}

	/**
	 * Return IBinder object for the service
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "onBind()");

		if (intent != null) {
			Log.i(LOG_TAG, "Bound with App: " + intent.getAction());
		}

		// Returns the manager's binder even when initialize failed. The result is null only after
		// onDestroy has cleared manager.
		return (manager != null) ? manager.getBinder() : null;
	}

	/**
	 * Initialize mlservice
	 */
	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "onCreate()");

		super.onCreate();
		// Must be created before registerPackageReceiver, which registers this field.
		packageInstalledReceiver = new PackageInstalledReceiver();
		registerPackageReceiver();

		initServer();
	}

	/**
	 * Release the service, if we get destroy
	 */
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy()");

		synchronized (this) {
			// Runs first, while manager is still set, so the session is stopped before shutdown.
			// The nested lock is reentrant.
			handleDeviceRemoved();
			if (manager != null) {
				// After a failed initialize, initServer has already shut the manager down, so only
				// releaseLock remains.
				if (initialized) {
					manager.shutdown();
				}
				manager.releaseLock();
				manager = null;
			}
			unregisterPackageReceiver();
			// unregistering package server broadcast
			unregisterReceiver(removalReceiver);
			removalReceiver = null;
			
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
			updateReceiver = null;
			
			// With the connections null, the unbind methods do nothing if handleDeviceRemoved is
			// reached again.
			vncConnection = null;
			audioConnection = null;
			cdbConnection = null;
		}
		// Other message codes can still be handled after this point.
		messageHandler.removeMessages(HANDLE_START);
		messageHandler.removeMessages(HANDLE_STOP);

		CertDatabaseHandler.releaseInstance();

		super.onDestroy();
		Log.i(LOG_TAG, "onDestroy() ::END");
	}

	/**
	 * When the service is rebinding, just log to screen.
	 */
	@Override
	public void onRebind(Intent intent) {
		Log.i(LOG_TAG, "onRebind()");

		if (intent != null) {
			Log.i(LOG_TAG, "rebound with App: " + intent.getAction());
		}
		super.onRebind(intent);
	}

	/**
	 * Handles the different actions we get from the broadcast for session start,
	 * certificate validity and package changes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY lets the system restart the service with a null intent, which is ignored
		// here.
		if (intent != null) {
			Log.i(LOG_TAG, "onStartCommand() Action : " + intent.getAction());

			if (intent.getAction().equals(
					"com.htc.HTCMirrorLinkServer.ACTION_START")) {
				Message msg = Message.obtain();
				msg.what = HANDLE_START;
				messageHandler.sendMessage(msg);
			} else if (intent.getAction().equals(
					"com.htc.HTCMirrorLinkServer.CERT_VALIDITY_START")) {
				Message msg = Message.obtain();
				msg.what = CHECK_CERT_VALIDITY;
				msg.obj = intent;
				messageHandler.sendMessage(msg);
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				Message msg = Message.obtain();
				msg.what = NEW_APP_INSTALLED;
				// The package name comes from the ComponentPackageName extra; a missing extra
				// leaves obj null.
				msg.obj = intent.getStringExtra("ComponentPackageName");
				messageHandler.sendMessage(msg);
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Message msg = Message.obtain();
				msg.what = APP_REMOVED;
				msg.obj = intent.getStringExtra("ComponentPackageName");
				messageHandler.sendMessage(msg);
			}
		}

		return Service.START_STICKY;
	}

	/**
	 * When service is not being used by any app, it will call UnBind
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, "onUnbind()");

		if (intent != null) {
			Log.i(LOG_TAG, "unbound with App: " + intent.getAction());
		}

		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	/**
	 * Check if the MirrorLink test package is installed with the expected signature.
	 * @param pm
	 */
	public static boolean isTestBuild(PackageManager pm) {
		boolean isTestBuild = false;
		
		PackageInfo info = null;
		try {
			// Throws NameNotFoundException when the test package is absent, leaving the result
			// false.
			info = pm.getPackageInfo("com.htc.mirrorlink.test", PackageManager.GET_SIGNATURES);
			for (Signature sign : info.signatures) {
				// Check if the test package carries the expected signature.
				if (sign.hashCode() == -1263674583) {
					isTestBuild = true;
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(LOG_TAG, "Not in the test mode.");
		}
		
		return isTestBuild;
	}
}
