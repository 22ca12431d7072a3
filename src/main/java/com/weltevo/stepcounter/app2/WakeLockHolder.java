package com.weltevo.stepcounter.app2;

import android.content.Context;
import android.os.PowerManager;

import com.weltevo.stepcounter.MainActivity;

/**
 * Holds a single wake lock, which is acquired as soon as the object is built.
 */
public class WakeLockHolder {

    private final PowerManager.WakeLock wakeLock;

    public WakeLockHolder(MainActivity activity, String tag) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        this.wakeLock = newWakeLock;
        // Without reference counting, one release() undoes any number of acquire() calls.
        newWakeLock.setReferenceCounted(false);
        acquire();
    }

    public void release() {
        PowerManager.WakeLock wakeLock = this.wakeLock;

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void acquire() {
        PowerManager.WakeLock wakeLock = this.wakeLock;

        if (wakeLock != null) {
            try {
                wakeLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
