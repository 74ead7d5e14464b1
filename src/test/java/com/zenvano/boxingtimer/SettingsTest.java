/*
 * Exercises the settings screen as it is reached from the timer. Setup builds MainActivity, clicks
 * its settings button, checks that the started intent names SettingActivity, pauses the timer and
 * builds the settings activity from that intent. Each test clicks preferences by key, works the
 * dialog that opens and reads the results back from the default shared preferences. Accepting the
 * rounds, round-time and warning dialogs also sets MUST_RESTART. The last test resumes the paused
 * timer through the kept controller, checks that it cleared the flag, and checks that the changes
 * show.
 */
package com.zenvano.boxingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvano.boxingtimer.shared.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The controller is kept, with the timer paused, so a test can resume this same instance to
     * act out returning from settings.
     */
    private ActivityController<MainActivity> main;
    private SettingActivity settings;
    private SettingsFragment fragment;
    private SharedPreferences prefs;

    /** Opens the settings screen as the timer's settings button does. */
    @Before
    public void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.imagBtnConfig).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing mirrors leaving the timer for settings, so main.resume() later replays the
        // return.
        main.pause();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayoutSetting);
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    private Dialog click(String key) {
        // Performing the click against the preference screen routes it as a list tap would,
        // opening a dialog or toggling a checkbox. Callers that click a checkbox ignore the
        // returned dialog.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        return ShadowDialog.getLatestDialog();
    }

    private static NumberPicker picker(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String title(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void accept(Dialog dialog) {
        dialog.findViewById(R.id.btnColorPickerAccept).performClick();
        // Reaching this assertion proves the accept button was enabled and closed the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsScreenIsTitledAndListsEveryPreference() {
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        // Keys are written as literal strings, and each assertion names any key it fails to find.
        for (String key : new String[] {"edit_text_round_number", "edit_text_time_round", "edit_text_time_rest",
                "edit_warning_time", "edit_preparation_time", "start_sound_round", "finish_sound_round",
                "finishing_sound_round", "speak_voice", "shared_preference_shake", "privacy_policy_button", "more_apps_button"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void roundsAreChosenFrom1To99() {
        Dialog dialog = click("edit_text_round_number");
        NumberPicker rounds = picker(dialog, R.id.numpicker_rounds);
        assertEquals(1, rounds.getMinValue());
        assertEquals(99, rounds.getMaxValue());
        // The default of 12 matches the 12 rounds of the timer's idle screen.
        assertEquals(12, rounds.getValue());

        rounds.setValue(4);
        accept(dialog);
        assertEquals(4, prefs.getInt(Constant.NUMBER_OF_ROUNDS, 0));
        assertTrue(prefs.getBoolean(Constant.MUST_RESTART, false));
    }

    /** Sets the seconds picker as a user's scroll does, which tells its listener. */
    private static void scrollSeconds(NumberPicker seconds, int value) {
        // The old value is read before setValue so that the listener is handed the real
        // transition; setValue alone does not notify the listener.
        int old = seconds.getValue();
        seconds.setValue(value);
        shadowOf(seconds).getOnValueChangeListener().onValueChange(seconds, old, value);
    }

    @Test
    public void roundTimeIsStoredAndRefusedAtZero() {
        Dialog dialog = click("edit_text_time_round");
        assertEquals("Round time", title(dialog, R.id.textview_title));
        NumberPicker minutes = picker(dialog, R.id.numpicker_min_rounds);
        NumberPicker seconds = picker(dialog, R.id.numpicker_seg_rounds);
        assertEquals(3, minutes.getValue());

        // Minutes are set quietly, then seconds are scrolled to 0, making 0:00, which disables
        // accept. Scrolling to 30 gives 0:30 and re-enables it.
        minutes.setValue(0);
        scrollSeconds(seconds, 0);
        assertFalse(dialog.findViewById(R.id.btnColorPickerAccept).isEnabled());
        scrollSeconds(seconds, 30);
        accept(dialog);
        assertEquals(0, prefs.getInt(Constant.MINUTES_OF_ROUND, -1));
        assertEquals(30, prefs.getInt(Constant.SECONDS_OF_ROUND, -1));
        assertTrue(prefs.getBoolean(Constant.MUST_RESTART, false));
    }

    @Test
    public void restTimeIsStored() {
        Dialog dialog = click("edit_text_time_rest");
        assertEquals("Rest time", title(dialog, R.id.textview_title));
        assertEquals(1, picker(dialog, R.id.numpicker_min_rounds).getValue());

        // Plain setValue is enough here: the stored 0 and 45 show that accept reads the pickers
        // directly.
        picker(dialog, R.id.numpicker_min_rounds).setValue(0);
        picker(dialog, R.id.numpicker_seg_rounds).setValue(45);
        accept(dialog);
        assertEquals(0, prefs.getInt(Constant.MINUTES_OF_REST, -1));
        assertEquals(45, prefs.getInt(Constant.SECONDS_OF_REST, -1));
    }

    /** Checks the enable box of a warning-style dialog: stored at once, pickers follow. */
    private void assertEnableBox(Dialog dialog, String enabledKey) {
        // The first click clears a box that defaults to checked. The false value is stored without
        // any accept, and both pickers are disabled. The second click stores true and re-enables
        // the seconds picker.
        dialog.findViewById(R.id.checkBoxEnable).performClick();
        assertFalse(prefs.getBoolean(enabledKey, true));
        assertFalse(picker(dialog, R.id.picker_warning_min).isEnabled());
        assertFalse(picker(dialog, R.id.picker_warning_sec).isEnabled());
        dialog.findViewById(R.id.checkBoxEnable).performClick();
        assertTrue(prefs.getBoolean(enabledKey, false));
        assertTrue(picker(dialog, R.id.picker_warning_sec).isEnabled());
    }

    @Test
    public void warningTimeIsStoredAndItsBoxAtOnce() {
        Dialog dialog = click("edit_warning_time");
        assertEquals("Warning time", title(dialog, R.id.warning_textview_title));
        // The warning default is 10 s. The preparation dialog below uses the same layout and ids,
        // with a 5 s default.
        assertEquals(10, picker(dialog, R.id.picker_warning_sec).getValue());
        assertEnableBox(dialog, Constant.WARNING_ROUND_ENABLED);

        picker(dialog, R.id.picker_warning_sec).setValue(20);
        accept(dialog);
        assertEquals(20, prefs.getInt(Constant.WARNING_ROUND_SEC, -1));
        assertTrue(prefs.getBoolean(Constant.MUST_RESTART, false));
    }

    @Test
    public void preparationTimeIsStoredAndItsBoxAtOnce() {
        Dialog dialog = click("edit_preparation_time");
        assertEquals("Preparation time", title(dialog, R.id.warning_textview_title));
        assertEquals(5, picker(dialog, R.id.picker_warning_sec).getValue());
        assertEnableBox(dialog, Constant.PREPARE_ENABLED);

        // Only the minutes change, so the stored time is 1 minute with the default 5 seconds.
        picker(dialog, R.id.picker_warning_min).setValue(1);
        accept(dialog);
        assertEquals(1, prefs.getInt(Constant.PREPARE_MIN, -1));
        assertEquals(5, prefs.getInt(Constant.PREPARE_SEC, -1));
    }

    @Test
    public void switchesStartAtTheTimerDefaultsAndStoreTheirKeys() {
        Map<String, Boolean> defaults = Map.of(
                Constant.START_SOUND_ROUND, Constant.DEFAULT_START_SOUND_ROUND,
                Constant.FINISH_ROUND_SOUND, Constant.DEFAULT_FINISH_ROUND_SOUND,
                Constant.FINISHING_ROUND_SOUND, Constant.DEFAULT_FINISHING_ROUND_SOUND,
                Constant.SPEAK_ENABLED, Constant.DEFAULT_SPEAK_ENABLED,
                Constant.SHARED_PREFERENCE_SHAKE, Constant.DEFAULT_SHARED_PREFERENCE_SHAKE);
        // Each switch must start at the timer's default constant. Reading back with that same
        // default means a click that writes nothing fails.
        defaults.forEach((key, on) -> {
            assertEquals(key, on, ((CheckBoxPreference) fragment.findPreference(key)).isChecked());
            click(key);
            assertEquals(key, !on, prefs.getBoolean(key, on));
        });
    }

    @Test
    public void linksOpenTheirAddresses() {
        // Each link preference starts an ACTION_VIEW intent for a fixed address.
        click("privacy_policy_button");
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/policy.html", privacy.getDataString());

        click("more_apps_button");
        Intent moreApps = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", moreApps.getDataString());
    }

    @Test
    public void returningToTheTimerAppliesTheChangesOnce() {
        // Changes: 4 rounds, a 0:30 round, and preparation unchecked. The resumed timer therefore
        // shows round 1 of 4 at 0:30 with no preparation phase.
        Dialog rounds = click("edit_text_round_number");
        picker(rounds, R.id.numpicker_rounds).setValue(4);
        accept(rounds);
        Dialog roundTime = click("edit_text_time_round");
        picker(roundTime, R.id.numpicker_min_rounds).setValue(0);
        picker(roundTime, R.id.numpicker_seg_rounds).setValue(30);
        accept(roundTime);
        click("edit_preparation_time").findViewById(R.id.checkBoxEnable).performClick();

        main.resume();
        MainActivity timer = main.get();
        assertEquals("Round 1 / 4", ((TextView) timer.findViewById(R.id.roundTextView)).getText().toString());
        assertEquals("0:30", ((TextView) timer.findViewById(R.id.countDownTextView)).getText().toString());
        assertFalse(prefs.getBoolean(Constant.MUST_RESTART, true));

        // After the flag is cleared, a later pause and resume keeps the running workout, so the
        // changes are applied only once.
        timer.findViewById(R.id.startPauseButton).performClick();
        main.pause().resume();
        assertEquals("Pause", ((TextView) timer.findViewById(R.id.startPauseButton)).getText().toString());
    }
}
