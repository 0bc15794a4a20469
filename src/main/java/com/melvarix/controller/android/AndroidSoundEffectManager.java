/*
 * Plays short sound effects for target hits, falling scenario targets and the start of a
 * simulation. All seven samples are loaded into one SoundPool when the singleton is built. Each
 * play method maps its event to one stored sound id and hands that id to playSound.
 */
package com.melvarix.controller.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;
import com.melvarix.common.domain.ZoneHitInterest;
import com.melvarix.controller.SoundEffectManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AndroidSoundEffectManager implements SoundEffectManager {

    private final SoundPool soundPool;
    private final int targetHitId;
    private final int highInterestTargetHitId;
    private final int normalInterestTargetHitId;
    private final int lowInterestTargetHitId;
    private final int hostageTakerTargetHitId;
    private final int simulationTargetFallId;
    private final int simulationStartId;

    @Inject
    public AndroidSoundEffectManager(Context appContext) {
        // At most four sounds play at once on the music stream, and the last argument leaves the
        // sample-rate quality at 0.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        targetHitId = soundPool.load(appContext, R.raw.target_hit, 1);
        highInterestTargetHitId = soundPool.load(appContext, R.raw.hit_head, 1);
        normalInterestTargetHitId = soundPool.load(appContext, R.raw.hit_inner_body, 1);
        lowInterestTargetHitId = soundPool.load(appContext, R.raw.hit_outer_body, 1);
        hostageTakerTargetHitId = soundPool.load(appContext, R.raw.hit_hostage_taker, 1);
        simulationTargetFallId = soundPool.load(appContext, R.raw.simulation_target_fall, 1);
        simulationStartId = soundPool.load(appContext, R.raw.simulation_start, 1);
    }

    @Override
    public void playTargetHit(TargetStyle targetStyle, TargetZone targetZone) {
        // Without both a style and a zone the hit interest cannot be looked up, so the generic
        // target hit sound plays instead.
        if (targetZone == null || targetStyle == null) {
            playSound(targetHitId);
            return;
        }

        ZoneHitInterest zoneHitInterest = targetStyle.getZoneHitInterest(targetZone);
        // The sound depends on the interest the style gives to the zone that was hit; any interest
        // value not listed here plays nothing.
        switch (zoneHitInterest) {
        case HIGH:
            playSound(highInterestTargetHitId);
            break;
        case NORMAL:
            playSound(normalInterestTargetHitId);
            break;
        case LOW:
            playSound(lowInterestTargetHitId);
            break;
        case HOSTAGE_TAKER:
            playSound(hostageTakerTargetHitId);
            break;
        default:
            break;
        }
    }

    @Override
    public void playScenarioTargetFall() {
        playSound(simulationTargetFallId);
    }

    @Override
    public void playSimulationStart() {
        playSound(simulationStartId);
    }

    private void playSound(int soundId) {
        // Plays at full volume on both channels, with priority 0, loop 0 so the sound plays once,
        // and normal rate 1.0.
        soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
    }
}
