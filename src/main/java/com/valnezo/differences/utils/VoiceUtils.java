/*
 * Plays the game's sound effects through one lazily created SoundPool, which loads every clip in
 * the private constructor and records each returned sound ID under an int key in soundPoolMap.
 * Each public static method picks a key for a game event and hands it to playSound, which looks up
 * the ID and plays it once at a volume taken from the music stream.
 */
package com.valnezo.differences.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.valnezo.differences.DifferencesApp;
import com.valnezo.differences.R;

import java.util.HashMap;

public class VoiceUtils {

    private static VoiceUtils instance;

    private final SoundPool soundPool;
    private final HashMap<Integer, Integer> soundPoolMap;

    /**
     * These constants are keys into soundPoolMap, not resource IDs; FOUND is followed by ten more
     * keys, FOUND + 1 to FOUND + 10.
     */
    private static final int CLICK = 1;
    private static final int MISS = 2;
    private static final int COMPLETE1 = 4;
    private static final int COMPLETE2 = 5;
    private static final int COMPLETE3 = 6;
    private static final int FAIL = 8;
    private static final int FOUND = 100;
    private static final int ZAP = 0x10;

    @SuppressLint("UseSparseArrays")
    private VoiceUtils() {
        Context ctx = DifferencesApp.getInstance().getApplicationContext();
        // The pool plays at most four streams at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new HashMap<>();
        soundPoolMap.put(CLICK, soundPool.load(ctx, R.raw.tock, 1));
        soundPoolMap.put(MISS, soundPool.load(ctx, R.raw.drip, 1));
        soundPoolMap.put(COMPLETE1, soundPool.load(ctx, R.raw.complete1, 1));
        soundPoolMap.put(COMPLETE2, soundPool.load(ctx, R.raw.complete2, 1));
        soundPoolMap.put(COMPLETE3, soundPool.load(ctx, R.raw.complete3, 1));
        soundPoolMap.put(FAIL, soundPool.load(ctx, R.raw.fail, 1));
        soundPoolMap.put(FOUND, soundPool.load(ctx, R.raw.glass1, 1));
        soundPoolMap.put(FOUND + 1, soundPool.load(ctx, R.raw.glass2, 1));
        soundPoolMap.put(FOUND + 2, soundPool.load(ctx, R.raw.glass3, 1));
        soundPoolMap.put(FOUND + 3, soundPool.load(ctx, R.raw.glass4, 1));
        soundPoolMap.put(FOUND + 4, soundPool.load(ctx, R.raw.glass5, 1));
        soundPoolMap.put(FOUND + 5, soundPool.load(ctx, R.raw.glass6, 1));
        soundPoolMap.put(FOUND + 6, soundPool.load(ctx, R.raw.glass7, 1));
        soundPoolMap.put(FOUND + 7, soundPool.load(ctx, R.raw.glass8, 1));
        soundPoolMap.put(FOUND + 8, soundPool.load(ctx, R.raw.glass9, 1));
        soundPoolMap.put(FOUND + 9, soundPool.load(ctx, R.raw.glass10, 1));
        soundPoolMap.put(FOUND + 10, soundPool.load(ctx, R.raw.glass11, 1));
        soundPoolMap.put(ZAP, soundPool.load(ctx, R.raw.zap, 1));
    }

    /**
     * Built on the first sound request, so clips load then and DifferencesApp must already have an
     * instance.
     */
    private static VoiceUtils getInstance() {
        if (instance == null) {
            instance = new VoiceUtils();
        }
        return instance;
    }

    private void playSound(int sound) {
        AudioManager mgr = (AudioManager) DifferencesApp.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both channels use the same ratio, e.g. level 7 of 15 gives about 0.47.
        float volume = streamVolumeCurrent / streamVolumeMax;

        // Unboxing means the key must exist in the map.
        int x = soundPoolMap.get(sound);
        // Priority 1, loop 0 plays once, rate 1f is normal speed.
        soundPool.play(x, volume, volume, 1, 0, 1f);
    }

    public static void click() {
        getInstance().playSound(CLICK);
    }

    public static void miss() {
        getInstance().playSound(MISS);
    }

    public static void found(int index) {
        // Index 23 gives 3, so key 103 plays glass4; index must be non-negative, because a
        // negative remainder yields a key that is not in the map.
        int i = index % 10;
        getInstance().playSound(FOUND + i);
    }

    public static void fail() {
        getInstance().playSound(FAIL);
    }

    public static void zap() {
        getInstance().playSound(ZAP);

    }

    public static void complete(int stage) {
        switch (stage) {
            case 0:
                getInstance().playSound(COMPLETE1);
                break;
            case 1:
                getInstance().playSound(COMPLETE2);
                break;
            // Any stage other than 0 or 1, including negatives, plays the third completion clip.
            default:
                getInstance().playSound(COMPLETE3);
                break;
        }
    }
}
