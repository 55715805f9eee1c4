/*
 * Plays the crystal unlock sound through a one-stream SoundPool on the system stream. The sound
 * starts loading asynchronously in the constructor. onLoadComplete marks it loaded and finishes
 * any release requested earlier, so releaseSound never frees the pool mid-load. playSound is
 * silent until refreshSoundEnabled has read the sound setting, and stays silent after release
 * because the pool is not created again.
 */
package com.obvalix.crystal.render;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.obvalix.crystal.R;
import com.xlocker.core.sdk.GlobalSettings;

public class SoundPlayer implements SoundPool.OnLoadCompleteListener {

    private Context context = null;

    private boolean loaded = false;
    private boolean releaseRequested = false;
    /**
     * False until refreshSoundEnabled runs.
     */
    private boolean soundEnabled = false;

    private SoundPool soundPool = null;
    private int unlockSoundId = 0;

    public static final int SND_UNLOCK = 0;

    public SoundPlayer(Context context) {
        this.context = context;
        initSound();
    }


    /** Call on OnLoadCompleteListener **/
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId,
                               int status) {

        // Marks the sound loaded whatever the status, then completes any deferred release.
        if (unlockSoundId == sampleId) {
            loaded = true;

            if(releaseRequested) {
                releaseSound();
            }
        }
    }


    private void initSound() {

        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        soundPool.setOnLoadCompleteListener(this);
        unlockSoundId = soundPool.load(context, R.raw.crystal_unlock, 1);
    }

    public void refreshSoundEnabled() {

        soundEnabled = GlobalSettings.isSoundEnabled(context.getApplicationContext());
    }

    public void playSound(int id) {

        if(soundPool == null)
            return;

        if(soundEnabled) {

            switch (id) {

                case SND_UNLOCK :
                    // Both channels use the volume from the global settings, with priority 0, no
                    // loop and normal rate.
                    soundPool.play(unlockSoundId, GlobalSettings.getSoundVolume(context.getApplicationContext()),
                            GlobalSettings.getSoundVolume(context.getApplicationContext()), 0, 0, 1.0f);
                    break;
                default:
                    break;
            }
        }
    }

    public void releaseSound() {
        // the pool is only released once the sound has finished loading
        if(loaded) {
            if(soundPool != null) {
                soundPool.release();
                soundPool.setOnLoadCompleteListener(null);
                soundPool = null;
            }

            releaseRequested = false;
        }
        else
        {
            releaseRequested = true;
        }
    }
}
