/*
 * A hidden, short-lived activity that sets or clears the window flags that dismiss the keyguard,
 * show over the lock screen and turn the screen on. launchLockActivity starts it with LOCK_MODE 1
 * only in automatic mode and only when the device is locked or the screen is off. onCreate applies
 * or clears the flags according to LOCK_MODE and always finishes the activity one second later.
 */
package com.htc.mirrorlinkserver;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public class LockActivity extends Activity {

    /**
     * Created during construction, so the delayed finish in onCreate runs on the activity's main
     * thread.
     */
    private Handler handler = new Handler();

    private void clearWindowLockFlags() {
        Log.d("LockActivity", "set Keyguard Lock");
        Window win = getWindow();
        if(win != null) {
            LayoutParams winParams = win.getAttributes();
            winParams.flags &= ~LayoutParams.FLAG_DISMISS_KEYGUARD;
            winParams.flags &= ~LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            winParams.flags &= ~LayoutParams.FLAG_TURN_SCREEN_ON;
            winParams.flags &= ~LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
            win.setAttributes(winParams);
        } else {
            Log.d("LockActivity", "setLocked, win is null");
        }
    }

    /**
     * Does nothing when isAuto is false or context is null.
     */
    public static void launchLockActivity(boolean isAuto, Context context) {
        if(isAuto && context != null) {
            KeyguardManager kgManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager pManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // When the device is unlocked and the screen is on, no activity is launched and the
            // caller is not delayed.
            if(kgManager.isKeyguardLocked() || !pManager.isScreenOn()) {
                Intent intent = new Intent(context, LockActivity.class);
                intent.putExtra("LOCK_MODE", 1);
                // NEW_TASK is required because the context may not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                try {
                    // Blocks the calling thread for one second after launching.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setWindowLockFlags() {
        Log.d("LockActivity", "set Keyguard Unlock");
        Window win = getWindow();
        if(win != null) {
            LayoutParams winParams = win.getAttributes();
            winParams.flags |= LayoutParams.FLAG_DISMISS_KEYGUARD;
            winParams.flags |= LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            winParams.flags |= LayoutParams.FLAG_TURN_SCREEN_ON;
            winParams.flags |= LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
            win.setAttributes(winParams);
        } else {
            Log.d("LockActivity", "setUnlocked, win is null");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null rather than savedInstanceState, so no saved state is restored into the
        // activity.
        super.onCreate(null);
        setContentView(R.layout.main_lockview);
        setVisible(false);

        Intent intent = getIntent();
        if(intent != null) {
            // Only 0 and 1 change the flags; a missing extra gives -1 and leaves the window as it
            // is.
            int lockMode = intent.getIntExtra("LOCK_MODE", -1);
            Log.d("LockActivity", "LOCK_MODE: " + lockMode);
            if(lockMode == 0) {
                clearWindowLockFlags();
            } else if(lockMode == 1) {
                setWindowLockFlags();
            }
        } else {
            Log.e("LockActivity", "LOCK_MODE: No intent");
        }

        // Finishes one second after creation whatever the mode, so the activity never stays on
        // screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

}
