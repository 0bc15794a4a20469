/*
 * Indexes controller target profiles by display order, both across all profiles and per target
 * style, for ordered browsing. add writes each profile into both kinds of TreeMap. first, next,
 * prev and last navigate these maps, and the id and built-in name lookups scan all profiles in
 * display order. Every query returns a Maybe, which is empty when nothing matches.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.TargetStyle;
import com.melvarix.common.util.Maybe;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TargetProfileRepository {
    /**
     * Display order is the key, so adding a profile with an existing order replaces the earlier
     * one here and in the style map for the new profile's style.
     */
    private final TreeMap<Integer, ControllerTargetProfile> profiles = new TreeMap<Integer, ControllerTargetProfile>();
    /**
     * add creates the per-style maps on first use, so a style with no profiles has no entry, and
     * next, prev, first and last return empty for it.
     */
    private final HashMap<TargetStyle, TreeMap<Integer, ControllerTargetProfile>> profilesByStyle = new HashMap<TargetStyle, TreeMap<Integer, ControllerTargetProfile>>();

    /**
     * Returns the first non-custom profile, in display order, whose name and profile type both
     * match.
     */
    public Maybe<ControllerTargetProfile> getBuiltInByNameAndType(String profileName, TargetStyle style) {
        for (ControllerTargetProfile profile : profiles.values()) {
            if (!profile.isCustomProfile() &&
                    profile.getProfile().getProfileName().equals(profileName) &&
                    profile.getProfile().getType() == style) {
                return Maybe.of(profile);
            }
        }

        return Maybe.empty();
    }

    public void add(ControllerTargetProfile profile) {
        profiles.put(profile.getDisplayOrder(), profile);

        if (!profilesByStyle.containsKey(profile.getTargetStyle())) {
            profilesByStyle.put(profile.getTargetStyle(), new TreeMap<Integer, ControllerTargetProfile>());
        }

        profilesByStyle.get(profile.getTargetStyle()).put(profile.getDisplayOrder(), profile);
    }

    /**
     * Uses higherEntry, so it returns the profile in the same style with the next larger display
     * order, and empty after the last one, with no wraparound. The argument only supplies a style
     * and an order, so it need not be stored here.
     */
    public Maybe<ControllerTargetProfile> next(ControllerTargetProfile profile) {
        if (profilesByStyle.containsKey(profile.getTargetStyle())) {
            Map.Entry<Integer, ControllerTargetProfile> e =
                    profilesByStyle.get(profile.getTargetStyle()).higherEntry(profile.getDisplayOrder());

            if (e == null) {
                return Maybe.empty();
            }

            return Maybe.of(e.getValue());
        }

        return Maybe.empty();
    }

    /**
     * Mirror of next using lowerEntry; returns empty before the first profile of the style.
     */
    public Maybe<ControllerTargetProfile> prev(ControllerTargetProfile profile) {
        if (profilesByStyle.containsKey(profile.getTargetStyle())) {
            Map.Entry<Integer, ControllerTargetProfile> e =
                    profilesByStyle.get(profile.getTargetStyle()).lowerEntry(profile.getDisplayOrder());

            if (e == null) {
                return Maybe.empty();
            }

            return Maybe.of(e.getValue());
        }

        return Maybe.empty();
    }

    /**
     * Lowest display order across all styles together.
     */
    public Maybe<ControllerTargetProfile> first() {
        Map.Entry<Integer, ControllerTargetProfile> e = profiles.firstEntry();

        if (e == null) {
            return Maybe.empty();
        }

        return Maybe.of(e.getValue());
    }

    public Maybe<ControllerTargetProfile> first(TargetStyle targetStyle) {
        if (profilesByStyle.containsKey(targetStyle)) {
            Map.Entry<Integer, ControllerTargetProfile> e = profilesByStyle.get(targetStyle).firstEntry();

            if (e == null) {
                return Maybe.empty();
            }

            return Maybe.of(e.getValue());
        }

        return Maybe.empty();
    }

    public Maybe<ControllerTargetProfile> last(TargetStyle targetStyle) {
        if (profilesByStyle.containsKey(targetStyle)) {
            Map.Entry<Integer, ControllerTargetProfile> e = profilesByStyle.get(targetStyle).lastEntry();

            if (e == null) {
                return Maybe.empty();
            }

            return Maybe.of(e.getValue());
        }

        return Maybe.empty();
    }

    /**
     * Linear scan; returns the first profile in display order with a matching id.
     */
    public Maybe<ControllerTargetProfile> get(long id) {
        for (ControllerTargetProfile profile : profiles.values()) {
            if (profile.getId() == id) {
                return Maybe.of(profile);
            }
        }

        return Maybe.empty();
    }
}
