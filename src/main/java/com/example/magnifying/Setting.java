/*
 * Reads the current frame style and colour scheme from the settings, checks the matching radio
 * buttons and writes every later pick straight back.
 */
package com.example.magnifying;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.common.util.SettingsStore;

import view.ViewfinderView;

/**
 * The viewfinder's frame style (key 1: 0 no frame, 1 frame) and colour scheme (key 11: 1
 * translucent black, 2 black, 3 purple, 4 green), each stored as soon as it is picked.
 */
public class Setting extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        String frameStyle = SettingsStore.getSetting(1);
        String colorScheme = SettingsStore.getSetting(11);
        // An empty key 1 falls back to ViewfinderView's current frame style and an empty key 11 to
        // scheme 1; the third argument is the value of each group's first button.
        bindGroup(R.id.framegroup, frameStyle.isEmpty() ? ViewfinderView.frameStyle : Integer.parseInt(frameStyle), 0, 1);
        bindGroup(R.id.colorgroup, colorScheme.isEmpty() ? 1 : Integer.parseInt(colorScheme), 1, 11);
    }

    /**
     * Checks the button of the current value (the first one standing for firstValue) and stores
     * the value of each button picked under key.
     */
    public final void bindGroup(int id, int value, final int firstValue, final int key) {
        final RadioGroup group = (RadioGroup) findViewById(id);
        // The child index is value minus firstValue, e.g. colour scheme 3 checks child 2; a value
        // outside the group leaves no button checked.
        RadioButton current = (RadioButton) group.getChildAt(value - firstValue);
        if (current != null)
            current.setChecked(true);
        // The listener is added after the initial check so that setting it does not write the
        // stored value back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int index = group.indexOfChild(group.findViewById(checkedId));
                SettingsStore.putSetting(String.valueOf(index + firstValue), key);
            }
        });
    }
}
