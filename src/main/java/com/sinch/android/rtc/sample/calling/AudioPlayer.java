package com.sinch.android.rtc.sample.calling;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Call tones made with ToneGenerator (no sound files): the ring-back tone while a call is
 * progressing, and the two one-shot beeps (1: buy coins, 2: free time ending).
 */
public class AudioPlayer {

    private static final int BEEP_MS = 400;

    private ToneGenerator mProgressTone;

    /** The context is not needed by ToneGenerator; the constructor keeps the callers' form. */
    public AudioPlayer(Context context) {
    }

    public void playProgressTone() {
        if (mProgressTone != null)
            return;
        try {
            mProgressTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            mProgressTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            e.printStackTrace();
            mProgressTone = null;
        }
    }

    public void stopProgressTone() {
        if (mProgressTone == null)
            return;
        try {
            mProgressTone.stopTone();
            mProgressTone.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mProgressTone = null;
    }

    public void playBEEPTone(int type) {
        try {
            final ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            beep.startTone(type == 1 ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        beep.release();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, BEEP_MS + 100);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
