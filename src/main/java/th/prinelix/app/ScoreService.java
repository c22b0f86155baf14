/*
 * Keeps a foreground service alive that checks score alerts once a minute on the main thread until
 * there is nothing left to track. The check runnable asks ScoreAlerts.hasWork, stops the service
 * when it returns false, and otherwise polls and reposts itself 60 seconds later. onStartCommand
 * shows a low-priority ongoing notification, enters the foreground, sets running and restarts the
 * loop. onDestroy clears the flag and the pending check.
 */
package th.prinelix.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Foreground service that polls score alerts every minute while there is work to do. */
public final class ScoreService extends Service {
    /**
     * Static so other code can read it without a service reference; it is set only after
     * startForeground succeeds.
     */
    static volatile boolean running;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (!ScoreAlerts.hasWork(ScoreService.this, true)) {
                // Stopping here leads to onDestroy, which clears running and the callbacks.
                stopSelf();
                return;
            }
            ScoreAlerts.poll(getApplicationContext(), null);
            timer.postDelayed(this, 60_000L);
        }
    };

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ScoreAlerts.channels(this);
        Notification placeholder = ScoreAlerts
                .message(this, ScoreAlerts.TRACKING, "", "PRINELIX กำลังติดตามสกอร์",
                        "แตะเพื่อดูคู่ที่กดดาวหรือปิดการแจ้งเตือน")
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
        try {
            startForeground(ScoreAlerts.FOREGROUND, placeholder);
        } catch (RuntimeException e) {
            // If the foreground promotion throws, the service ends without setting running or
            // scheduling a check.
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        // Removing first means repeated start commands restart one loop instead of stacking
        // several.
        timer.removeCallbacks(check);
        timer.post(check);
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int startId, int fgsType) { stopSelf(); }

    @Override public void onDestroy() {
        running = false;
        timer.removeCallbacks(check);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
