/*
 * Plays the incoming-message sound and vibration, each gated by the user's settings in AppPrefs.
 * initSounds loads both message sounds into a static SoundPool shared by all callers, and
 * playFeedback loads the pool itself if it is missing. The R.raw.msg_out id produces neither sound
 * nor vibration here.
 */
package com.cydeno.flipsi.data;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

import com.cydeno.flipsi.R;

public class FeedbackManager {

    /**
     * Android reads this as: wait 100 ms, vibrate 100 ms, pause 100 ms, vibrate 100 ms. It plays
     * once because the repeat index passed is -1.
     */
    public static final long[] VIBRATION_PATTERN = {100, 100, 100, 100};
    private static SoundPool soundPool;
    private static SparseIntArray sounds;

    public static void initSounds(Context context) {
        if (isSoundEnabled(context)) {
            // At most two streams play at once, on the ring stream, so ringer volume applies.
            soundPool = new SoundPool(2, AudioManager.STREAM_RING, 0);
            sounds = new SparseIntArray(3);
            // Maps the raw resource id to the pool's sound id, which play() needs.
            sounds.put(R.raw.msg_out, soundPool.load(context, R.raw.msg_out, 1));
            sounds.put(R.raw.msg_in, soundPool.load(context, R.raw.msg_in, 2));
        }
    }

    public static void playFeedback(Context context, int feedbackId) {
        if (isSoundEnabled(context)) {
            // Handles sound that was enabled after initSounds skipped loading.
            if(soundPool == null || sounds == null) initSounds(context);
            if (feedbackId != R.raw.msg_out) {
                soundPool.play(sounds.get(feedbackId), 1, 1, 1, 0, 1);
            }
        }

        Vibrator mVibratorService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager m = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Ringer mode 0 is silent, so vibration needs vibrate or normal mode plus the user
        // setting.
        if (feedbackId != R.raw.msg_out && mVibratorService != null && m != null && m.getRingerMode() > 0 && isVibroEnabled(context))
            mVibratorService.vibrate(VIBRATION_PATTERN, -1);
    }

    private static boolean isSoundEnabled(Context context) {
        return AppPrefs.isMsgSoundEnabled(context);
    }

    private static boolean isVibroEnabled(Context context) {
        return AppPrefs.isMsgVibroEnabled(context);
    }
}
