/*
 * Drives one alarm at a time through static state: setFiredState marks the instance fired, makes
 * it current, posts the notification and starts the looping ringtone, vibration and timeout;
 * setDismissState stops all of these and clears the current instance, so it stops whatever the
 * last firing started.
 */
package de.elsabex.mobile.service.alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.elsabex.mobile.R;
import de.elsabex.mobile.preferences.PreferenceProvider;

import java.util.Calendar;

/**
 * Fires and dismisses the current {@link AlarmInstance}: a notification with its label, its
 * ringtone, vibration and a dismissal after its timeout.
 */
public final class AlarmStateManager {

    /**
     * One fixed id for notify and cancel, so a new firing replaces the shown notification and
     * dismissal removes it.
     */
    private static final int ALARM_NOTIFICATION_ID = 271181;

    // Off and on times in ms, repeated from index 0 until dismissed
    private static final long[] VIBRATE_PATTERN = {500, 500};

    /**
     * Bound to the main looper, so the timeout runs on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private static MediaPlayer mPlayer;

    private static Vibrator mVibrator;

    private AlarmStateManager() { }

    public static void setFiredState(final Context context, final AlarmInstance instance) {
        instance.mAlarmState = AlarmInstance.FIRED_STATE;
        AlarmInstance.setInstance(instance);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_running_36)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(instance.getLabelOrDefault(context))
                .setWhen(instance.mTime)
                .setVisibility(PreferenceProvider.getShowOnLockScreen()
                        ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE);
        getNotificationManager(context).notify(ALARM_NOTIFICATION_ID, builder.build());

        // An empty ringtone URI is the silent choice
        Uri ringtone = instance.mRingtone;
        // A null or empty URI skips playback; the notification and vibration still go ahead.
        if (ringtone != null && !ringtone.toString().isEmpty()) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(context, ringtone);
                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mPlayer.setLooping(true);
                // The volume is a percentage scaled to the player's 0 to 1 range, e.g. 80 gives
                // 0.8 on both channels.
                mPlayer.setVolume(instance.mVolume / 100f, instance.mVolume / 100f);
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                // An unplayable ringtone leaves the alert silent
                Log.w("AlarmStateManager", "Cannot play ringtone " + ringtone, e);
                // Released on failure and nulled, so setDismissState skips it.
                mPlayer.release();
                mPlayer = null;
            }
        }

        if (instance.mVibrate) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index 0 keeps the pattern cycling until setDismissState cancels it.
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        }

        Calendar timeout = instance.getTimeout(context);
        if (timeout != null) {
            // A timeout already past gives a negative delay, which Handler treats as zero, so the
            // dismissal runs on the next turn of the main loop.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDismissState(context, instance);
                }
            }, timeout.getTimeInMillis() - System.currentTimeMillis());
        }
    }

    public static void setDismissState(Context context, AlarmInstance instance) {
        instance.mAlarmState = AlarmInstance.DISMISSED_STATE;

        // Removes every pending runnable on this handler, including the timeout, so an alarm
        // dismissed by hand is not dismissed again later.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        getNotificationManager(context).cancel(ALARM_NOTIFICATION_ID);

        // Only the instance still current is cleared; dismissing an older one leaves a newer
        // current instance in place.
        if (instance.equals(AlarmInstance.getInstance())) {
            AlarmInstance.setInstance(null);
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
