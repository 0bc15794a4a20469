/*
 * Labels each lift unit setting with its localized enum text and greys out the entries the spinner
 * must not let the user pick. The firmware version set by the caller decides which items are
 * enabled. Changing that version refreshes the views, so the drop-down restyles its rows.
 */
package com.melvarix.controller.android.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melvarix.common.util.LiftUnitSetting;
import com.melvarix.controller.android.StringConversion;

import java.util.List;

/**
 * Spinner adapter over lift unit settings listed in identity order, so a position is the setting's
 * identity. Settings the lift unit's firmware does not support, and the unknown entry, are shown
 * but cannot be picked.
 */
public class LiftUnitSettingArrayAdapter extends ArrayAdapter<LiftUnitSetting> {
    private final int unknownIdentity;
    private int liftUnitFirmwareVersion;

    public LiftUnitSettingArrayAdapter(Context context, int resource, List<LiftUnitSetting> objects) {
        // -1 matches no position, so with this constructor only firmware compatibility disables
        // items.
        this(context, resource, objects, -1);
    }

    public LiftUnitSettingArrayAdapter(Context context, int resource, List<LiftUnitSetting> objects, int unknownIdentity) {
        super(context, resource, objects);
        this.unknownIdentity = unknownIdentity;
    }

    public void setLiftUnitFirmwareVersion(int liftUnitFirmwareVersion) {
        // Skips the refresh when the version is unchanged, so repeated calls with the same value
        // redraw nothing.
        if (this.liftUnitFirmwareVersion != liftUnitFirmwareVersion) {
            this.liftUnitFirmwareVersion = liftUnitFirmwareVersion;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each position, which is what stops disabled
        // entries from being picked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Until setLiftUnitFirmwareVersion is called, the version field is 0, so every item is
        // checked against version 0.
        return position != unknownIdentity && getItem(position).isCompatibleWithFirmware(liftUnitFirmwareVersion);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the resource's root view to be a TextView.
        return label((TextView) super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = label((TextView) super.getDropDownView(position, convertView, parent), position);
        // Only drop-down rows are greyed; the closed spinner view keeps its normal look even when
        // the selected item is disabled.
        view.setEnabled(isEnabled(position));
        return view;
    }

    private TextView label(TextView view, int position) {
        view.setText(StringConversion.getEnumString(getContext(), getItem(position)));
        return view;
    }
}
