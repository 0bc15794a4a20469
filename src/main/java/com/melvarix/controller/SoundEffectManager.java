/*
 * Contract for playing sound cues: target hits by style and zone, scenario target falls, and
 * simulation start.
 */
package com.melvarix.controller;

import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.domain.TargetZone;

public interface SoundEffectManager {

    void playTargetHit(TargetStyle targetStyle, TargetZone targetZone);

    void playScenarioTargetFall();

    void playSimulationStart();

}
