/*
 * Provides the scanner's beep and vibration. updateSettings creates the tone generator lazily,
 * only when beeping is enabled and the ringer is in normal mode. playBeepSoundAndVibrate plays
 * whichever feedback is enabled and available, and close releases the generator. All three methods
 * lock the session, so they never interleave.
 */
package app.barcode.camera;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public final class ScanSession {

    public final Activity activity;
    public boolean beepEnabled;
    public boolean vibrateEnabled;
    public ToneGenerator toneGenerator;

    public ScanSession(Activity activity) {
        this.activity = activity;
        // The volume keys then adjust the music stream, which is the stream the beep plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void updateSettings() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (beepEnabled && toneGenerator == null
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (beepEnabled && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
