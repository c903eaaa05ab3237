/*
 * Tests SettingActivity through the SettingFragment in its settings_container. The tests change
 * preferences through the fragment's own preference objects or through saved values, then check
 * summaries, the static AppSettings and ClockTypeApplier values, up navigation with its
 * widget-update broadcast, the reset box, and how an invalid clock type is handled.
 */
package com.cyvirel.luckyclockfree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.utils.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

    /**
     * The preference screen is found by container id and cast to the activity's nested fragment
     * type.
     */
    private static SettingActivity.SettingFragment fragment(SettingActivity activity) {
        return (SettingActivity.SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void settingsReachTheAppAndLeavingUpdatesTheWidget() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity.SettingFragment settings = fragment(controller.get());

        // The summary reads as the label, ": ", and the entry at the chosen index, so value "3"
        // shows entries[3]. Reloading then makes ClockTypeApplier report 3.
        ListPreference type = settings.findPreference("clock_type");
        type.setValue("3");
        assertEquals(app.getString(R.string.set_clock_type) + ": " + app.getResources().getStringArray(R.array.clock_type_entries)[3],
                type.getSummary());
        AppSettings.loadPreferences(app);
        assertEquals(3, ClockTypeApplier.getClockType());

        EditTextPreference lucky = settings.findPreference("lucky_string");
        lucky.setText("Seven stars");
        assertEquals("Seven stars", lucky.getSummary());

        // Unchecking these boxes updates the static flags in AppSettings without an explicit
        // loadPreferences call.
        for (String key : new String[] {"b_show_fire", "b_show_treasure_chest", "apply_week"})
            ((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
        assertFalse(AppSettings.showFire || AppSettings.showTreasureChest || AppSettings.applyWeek);

        // Up navigation starts the main screen and finishes settings. After the settings screen
        // stops, an update_widget broadcast addressed to ClockWidget must be among those sent, and
        // the loop ORs over all of them, so their order does not matter.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertEquals(initial.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        boolean updateSent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            updateSent |= "com.cyvirel.luckyclockfree2.update_widget".equals(sent.getAction())
                    && ClockWidget.class.getName().equals(sent.getComponent().getClassName());
        assertTrue(updateSent);
    }

    /**
     * Checking the reset box restores every default. The fire box goes back to true and the lucky
     * string to the introduction text, and the reset box itself is saved unchecked again.
     */
    @Test
    public void resetClearsEverySetting() {
        setting("lucky_string", "Seven stars");
        setting("b_show_fire", false);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CheckBoxPreference) fragment(activity).findPreference("reset")).setChecked(true);
        runLooper();

        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app);
        // The screen opens again and saves each default anew.
        assertTrue(saved.getBoolean("b_show_fire", false));
        assertEquals(app.getString(R.string.introduction), saved.getString("lucky_string", null));
        assertFalse(saved.getBoolean("reset", false));
    }

    /**
     * An out-of-range type such as "6" leaves the clock type at 0. A non-numeric type does not
     * stop the screen from opening, and its summary shows the label with the raw value.
     */
    @Test
    public void badClockTypesAreKeptOut() {
        AppSettings.loadPreferences(app);
        setting("clock_type", "6");
        AppSettings.loadPreferences(app);
        assertEquals(0, ClockTypeApplier.getClockType());

        setting("clock_type", "three");
        ListPreference type = fragment(Robolectric.buildActivity(SettingActivity.class).setup().get()).findPreference("clock_type");
        String summary = type.getSummary().toString();
        assertTrue(summary, summary.startsWith(app.getString(R.string.set_clock_type) + ": ") && summary.contains("three"));
    }
}
