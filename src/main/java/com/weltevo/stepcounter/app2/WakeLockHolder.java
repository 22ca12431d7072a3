/*
 * Holds one partial wake lock, which keeps the CPU running while the screen is off, and acquires
 * it in the constructor.
 */
package com.weltevo.stepcounter.app2;

import android.content.Context;
import android.os.PowerManager;

import com.weltevo.stepcounter.MainActivity;

public class WakeLockHolder {

    private final PowerManager.WakeLock wakeLock;

    public WakeLockHolder(MainActivity activity, String tag) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Without reference counting, one release frees the lock however many times acquire ran.
        this.wakeLock.setReferenceCounted(false);
        acquire();
    }

    public void release() {
        if (this.wakeLock != null) {
            try {
                // Releasing a lock that is not held throws; the exception is printed here and not
                // passed on.
                this.wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void acquire() {
        if (this.wakeLock != null) {
            try {
                // No timeout is given, so the lock is held until release is called.
                this.wakeLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
