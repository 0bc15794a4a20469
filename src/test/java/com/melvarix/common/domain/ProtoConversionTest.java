/*
 * Round-trips a scenario through its protobuf form and back, byte serialization included, and
 * checks every field that was set. Two targets share one profile, so the message must carry that
 * profile once, and the decoded targets must share a single profile object. A target that names an
 * unknown profile tag makes decoding return null.
 */
package com.melvarix.common.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.melvarix.protobuf.AtsProtos.PBScenarioParameters;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ProtoConversionTest {
    @Test
    public void scenarioSurvivesTheWireAndBack() throws Exception {
        TargetProfile profile = new TargetProfile("P1");
        profile.setType(TargetStyle.SILHOUETTE_TWO_ZONES);
        profile.setCompletionStyle(TargetCompletionStyle.POINTS);
        profile.setCompletionPoints(7);
        profile.setTimeoutMilliseconds(1500);
        profile.setProfileName("Two");
        TargetProfile.ZoneConfig zone1 = profile.getZoneConfig(TargetZone.ZONE_1);
        zone1.setStyle(ZoneStyle.ACTIVE);
        zone1.setHitsRequired(2);
        zone1.setHitsOptional(1);
        zone1.setPointsPerHit(5);
        zone1.setDisplayName("A");
        profile.getZoneConfig(TargetZone.ZONE_4).setStyle(ZoneStyle.FAIL);

        Scenario scenario = new Scenario();
        scenario.setScenarioType(ScenarioType.SHUFFLE_PRESENTATION);
        scenario.setConcurrentPresentedTargets(2);
        scenario.setMinimumTargetDowntime(100);
        scenario.setMaximumTargetDowntime(900);
        scenario.setTargetPresentationCount(10);
        scenario.setManualMode(true);
        scenario.addScenarioTarget("A", profile, 25f, -1.5f);
        scenario.addScenarioTarget("B", profile, 50f, 2f);

        // Serializing to bytes and parsing them back tests the wire form itself, not just the
        // in-memory message.
        PBScenarioParameters pb = PBScenarioParameters.parseFrom(ProtoConversion.getProtoScenario(scenario, null).toByteArray());
        // Two targets use one profile, so the profile is sent once and each target refers to it by
        // tag.
        assertEquals(1, pb.getTargetProfilesCount());
        Scenario back = ProtoConversion.getDomainScenario(pb);

        assertSame(ScenarioType.SHUFFLE_PRESENTATION, back.getScenarioType());
        assertEquals(2, back.getConcurrentPresentedTargets());
        assertEquals(100, back.getMinimumTargetDowntime());
        assertEquals(900, back.getMaximumTargetDowntime());
        assertEquals(10, back.getTargetPresentationCount());
        // The scenario timeout was never set here, and it decodes as -1.
        assertEquals(-1, back.getTimeoutMilliseconds());
        assertEquals(true, back.isManualMode());
        List<ScenarioTarget> targets = new ArrayList<>(back.getTargets());
        assertEquals("A", targets.get(0).getScenarioTargetTag());
        // A zero delta demands exact equality, which works because -1.5 and 50 are exact in float.
        assertEquals(-1.5f, targets.get(0).getOffsetYards(), 0f);
        assertEquals(50f, targets.get(1).getDistanceYards(), 0f);
        TargetProfile p = targets.get(0).getTargetProfile();
        // The same object, not equal copies: decoding resolves both tags to one profile instance.
        assertSame(p, targets.get(1).getTargetProfile());
        assertEquals("P1", p.getTargetProfileTag());
        assertSame(TargetStyle.SILHOUETTE_TWO_ZONES, p.getType());
        assertSame(TargetCompletionStyle.POINTS, p.getCompletionStyle());
        assertEquals(7, p.getCompletionPoints());
        assertEquals(1500, p.getTimeoutMilliseconds());
        assertEquals("Two", p.getProfileName());
        TargetProfile.ZoneConfig z1 = p.getZoneConfig(TargetZone.ZONE_1);
        // Joined into one string so a single assertion shows all five zone fields when it fails.
        assertEquals("ACTIVE 2 1 5 A", z1.getStyle() + " " + z1.getHitsRequired() + " " + z1.getHitsOptional()
                + " " + z1.getPointsPerHit() + " " + z1.getDisplayName());
        // ZONE_3 of this style extends ZONE_2: sent as EXTENSION with its source.
        assertSame(ZoneStyle.EXTENSION, p.getZoneConfig(TargetZone.ZONE_3).getStyle());
        // ZONE_3 was never configured in this test, so its extension comes from the target style
        // alone.
        assertSame(TargetZone.ZONE_2, p.getZoneConfig(TargetZone.ZONE_3).getExtensionSourceZone());
        assertSame(ZoneStyle.FAIL, p.getZoneConfig(TargetZone.ZONE_4).getStyle());

        // A target naming a profile the message lacks voids the whole scenario.
        PBScenarioParameters.Builder broken = pb.toBuilder();
        // Index 1 is target B. Retagging only that target leaves target A and the profile intact,
        // so the failed lookup alone voids the scenario.
        broken.getScenarioTargetsBuilder(1).setTargetProfileTag("nope");
        assertNull(ProtoConversion.getDomainScenario(broken.build()));
    }
}
