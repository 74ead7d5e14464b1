/*
 * Drives MainActivity under Robolectric through whole workouts. Each check reads four things: the
 * phase label, the clock text, the background drawable and the start/pause button text. Time moves
 * only when the tests idle the main looper. Each test writes its workout into the default shared
 * preferences before the activity is built, because the activity reads them at setup. setUp clears
 * SoundManager's players and makes every new player count its completions into rings, keyed by
 * data source, so bell tests can compare exact ring counts. Voice is read from the last
 * TextToSpeech instance, and shake tests feed accelerometer events through the shadow
 * SensorManager.
 */
package com.zenvano.boxingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenvano.boxingtimer.shared.Constant;
import com.zenvano.boxingtimer.shared.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Drawable ids are compared with the resource the layout background was inflated from. WHITE
     * is what the idle screen and the End screen show.
     */
    private static final int WHITE = R.drawable.gradient_background_white;
    private static final int PREPARATION = R.drawable.gradient_background_preparation;
    private static final int ROUND = R.drawable.gradient_background_round;
    private static final int REST = R.drawable.gradient_background_rest;

    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds rings per bell data source and stays empty until some player plays to its end. JUnit
     * makes a new test instance for each test, so the counts never carry over.
     */
    private final Map<DataSource, Integer> rings = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // SoundManager is one shared instance: drop the players that an earlier test made.
        for (Field field : SoundManager.class.getDeclaredFields()) {
            // Only fields whose declared type is exactly MediaPlayer are cleared, so every other
            // field of the singleton keeps its value.
            if (field.getType() == MediaPlayer.class) {
                field.setAccessible(true);
                field.set(SoundManager.getInstance(), null);
            }
        }
        // Each bell is a short tone; a player counts a ring each time it plays to its end.
        for (int bell : new int[] {R.raw.start_bell, R.raw.end_bell, R.raw.finishing_bell}) {
            // The info is keyed by the same DataSource that bell() builds, so the duration applies
            // only to a player loaded from that resource URI.
            ShadowMediaPlayer.addMediaInfo(bell(bell), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        // merge stores 1 on a bell's first ring and adds 1 on each later ring, so a bell that
        // rings twice shows 2.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                player.setOnCompletionListener(played -> rings.merge(shadow.getDataSource(), 1, Integer::sum)));
    }

    private DataSource bell(int raw) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
    }

    /** A workout of the given rounds, and round, rest and preparation seconds. */
    private void workout(int rounds, int roundSeconds, int restSeconds, int preparationSeconds) {
        // Minutes are zeroed so that the seconds arguments alone set each length. commit writes
        // synchronously, so the values are in place before start() builds the activity.
        prefs.edit().putInt(Constant.NUMBER_OF_ROUNDS, rounds).putInt(Constant.MINUTES_OF_ROUND, 0)
                .putInt(Constant.SECONDS_OF_ROUND, roundSeconds).putInt(Constant.MINUTES_OF_REST, 0)
                .putInt(Constant.SECONDS_OF_REST, restSeconds).putInt(Constant.PREPARE_MIN, 0)
                .putInt(Constant.PREPARE_SEC, preparationSeconds).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void advance(long millis) {
        // Runs every main-looper task that falls due within the given time, moving the looper
        // clock forward.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void assertScreen(Activity activity, String phase, String time, int background, String button) {
        assertEquals(phase, text(activity, R.id.roundTextView));
        assertEquals(time, text(activity, R.id.countDownTextView));
        assertEquals(background, shadowOf(activity.findViewById(R.id.main_linear_layout).getBackground()).getCreatedFromResId());
        assertEquals(button, text(activity, R.id.startPauseButton));
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and live.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void launcherShowsTheFirstPhase() throws Exception {
        // The launcher activity is resolved from the manifest rather than assumed. Default
        // preferences put its idle screen at a 5 s preparation.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        assertScreen(activity, "Preparation", "0:05", WHITE, "Start");
        assertEquals("Ad", text(activity, R.id.adView));
        System.out.println(launcher.getSimpleName() + " started: " + text(activity, R.id.roundTextView) + " " + text(activity, R.id.countDownTextView));
    }

    @Test
    public void workoutRunsPreparationRoundsAndRestsToTheEnd() {
        // Trace: 2 s preparation; at 1.5 s, 0.5 s is left and shows as 0:01. At 3.5 s, round 1 is
        // 1.5 s in with 1.5 s left, showing 0:02. At 5.5 s the rest is 0.5 s in, showing 0:02. At
        // 8.5 s round 2 shows 0:02. At 11 s it is End, so no rest follows the last round.
        workout(2, 3, 2, 2);
        MainActivity activity = start();

        press(activity, R.id.startPauseButton);
        advance(1500);
        assertScreen(activity, "Preparation", "0:01", PREPARATION, "Pause");
        advance(2000);
        assertScreen(activity, "Round 1 / 2", "0:02", ROUND, "Pause");
        advance(2000);
        assertScreen(activity, "Rest 1", "0:02", REST, "Pause");
        advance(3000);
        assertScreen(activity, "Round 2 / 2", "0:02", ROUND, "Pause");
        advance(2500);
        assertScreen(activity, "End", "0:00", WHITE, "Start");
        assertTrue("voice is off by default", spoken().isEmpty());
    }

    @Test
    public void pauseAndResumeKeepTimeAndPhase() {
        MainActivity activity = start();
        press(activity, R.id.startPauseButton);
        advance(1500);

        press(activity, R.id.startPauseButton);
        advance(10000);
        assertScreen(activity, "Preparation", "0:04", PREPARATION, "Start");

        press(activity, R.id.startPauseButton);
        advance(4000);
        assertScreen(activity, "Round 1 / 12", "3:00", ROUND, "Pause");
    }

    @Test
    public void stopResetsToTheFirstPhaseAndRound() {
        // At 8.5 s the workout is in round 2. After Stop, the preparation screen comes back and a
        // restart reaches round 1, not round 2, so the round counter is reset too.
        workout(2, 3, 2, 2);
        MainActivity activity = start();
        press(activity, R.id.startPauseButton);
        advance(8500);

        press(activity, R.id.stopButton);
        assertScreen(activity, "Preparation", "0:02", WHITE, "Start");
        press(activity, R.id.startPauseButton);
        advance(2500);
        assertEquals("Round 1 / 2", text(activity, R.id.roundTextView));
    }

    @Test
    public void bellsRingOnceAtRoundStartWarningAndEnd() {
        // Preparation ends at 2 s, so the 3 s advance ends 1 s into the 62 s round. The final 62 s
        // covers the remaining 61 s. The expected map needs each of the three bells exactly once,
        // so a bell rung twice or never fails the test.
        workout(1, 62, 2, 2);
        // A warning of a whole minute rings while the clock shows 1:00.
        prefs.edit().putInt(Constant.WARNING_ROUND_MIN, 1).putInt(Constant.WARNING_ROUND_SEC, 0).commit();
        MainActivity activity = start();
        press(activity, R.id.startPauseButton);
        advance(3000);
        // A round resumed short of its full length rings no start bell.
        press(activity, R.id.startPauseButton);
        press(activity, R.id.startPauseButton);
        // A tick that comes late leaves the ticks off the whole seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        advance(62000);

        assertEquals("End", text(activity, R.id.roundTextView));
        assertEquals(Map.of(bell(R.raw.start_bell), 1, bell(R.raw.finishing_bell), 1, bell(R.raw.end_bell), 1), rings);
    }

    @Test
    public void bellsStaySilentWhenTheirSettingsAreOff() {
        // 2 s preparation plus a 12 s round ends at 14 s, inside the 15 s advance.
        workout(1, 12, 2, 2);
        prefs.edit().putBoolean(Constant.START_SOUND_ROUND, false).putBoolean(Constant.FINISH_ROUND_SOUND, false)
                .putBoolean(Constant.WARNING_ROUND_ENABLED, false).commit();
        MainActivity activity = start();
        press(activity, R.id.startPauseButton);
        advance(15000);

        assertEquals("End", text(activity, R.id.roundTextView));
        assertTrue(rings.isEmpty());
    }

    private static List<String> spoken() {
        // Returns what the most recently created TextToSpeech instance has spoken.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void voiceSpeaksThePhaseAtEachStartAndChange() {
        // The phrases come from: Start (Preparation), 2 s (round), 5 s (End, with no rest after
        // the last round), then pressing Start again after End, which speaks Preparation again.
        workout(1, 3, 2, 2);
        prefs.edit().putBoolean(Constant.SPEAK_ENABLED, true).commit();
        MainActivity activity = start();
        press(activity, R.id.startPauseButton);
        advance(6000);
        press(activity, R.id.startPauseButton);

        assertEquals(List.of("Preparation", "Round 1 / 1", "End", "Preparation"), spoken());
    }

    private Sensor accelerometer() {
        // The sensor is added before the activity starts so that the activity's listener
        // registration can find it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    private void shake(Sensor sensor, float x, float y, float z) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(1).build());
    }

    @Test
    public void shakeStartsAndPausesAtMostOncePer750Ms() {
        Sensor accelerometer = accelerometer();
        MainActivity activity = start();
        // Trace: a z-only change leaves Start, and adding 26 on x starts the timer. 100 ms later a
        // shake is ignored. After 800 ms in all, which passes 750 ms, a 26 change on y pauses.
        advance(800);

        shake(accelerometer, 0, 0, 0);
        shake(accelerometer, 0, 0, 30);
        assertEquals("Start", text(activity, R.id.startPauseButton));
        shake(accelerometer, 26, 0, 30);
        assertEquals("Pause", text(activity, R.id.startPauseButton));
        advance(100);
        shake(accelerometer, 0, 0, 30);
        assertEquals("Pause", text(activity, R.id.startPauseButton));
        advance(700);
        shake(accelerometer, 0, 26, 30);
        assertEquals("Start", text(activity, R.id.startPauseButton));
    }

    @Test
    public void shakeIsIgnoredWhenOff() {
        prefs.edit().putBoolean(Constant.SHARED_PREFERENCE_SHAKE, false).commit();
        Sensor accelerometer = accelerometer();
        MainActivity activity = start();
        advance(800);

        shake(accelerometer, 0, 0, 0);
        // With shake off, a reading 30 apart on two axes from the first still leaves Start.
        shake(accelerometer, 30, 30, 0);
        assertEquals("Start", text(activity, R.id.startPauseButton));
    }

    /** Saves the state of a running activity, lets the given time pass and recreates it. */
    private static MainActivity recreateAfter(ActivityController<MainActivity> controller, long millis) {
        Bundle state = new Bundle();
        // The old activity is fully destroyed before time passes, so the new one can learn of the
        // elapsed time only from the saved Bundle and the clock.
        controller.pause().stop().saveInstanceState(state).destroy();
        advance(millis);
        return Robolectric.buildActivity(MainActivity.class).setup(state).get();
    }

    @Test
    public void recreationCarriesTheOvershootIntoTheNextPhase() {
        // After 1 s of the 5 s preparation the activity is recreated 6 s later, 7 s in all. That
        // is 2 s into round 1, showing 2:58. The next second shows 2:57, so the restored clock
        // keeps ticking.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        press(controller.get(), R.id.startPauseButton);
        advance(1000);

        MainActivity activity = recreateAfter(controller, 6000);
        assertScreen(activity, "Round 1 / 12", "2:58", ROUND, "Pause");
        advance(1000);
        assertEquals("2:57", text(activity, R.id.countDownTextView));
    }

    @Test
    public void recreationAfterTheLastRoundRanOutShowsTheEnd() {
        // A zero preparation means Start enters the 3 s round at once. 5 s later the last round
        // has run out before recreation.
        workout(1, 3, 2, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        press(controller.get(), R.id.startPauseButton);

        MainActivity activity = recreateAfter(controller, 5000);
        assertScreen(activity, "End", "0:00", WHITE, "Start");
    }

    @Test
    public void clockRoundsSecondsUp() {
        // Preparation is off, so Start goes straight to the round. The 1:00 round shows 59.5 s
        // left as 1:00 and 58.5 s left as 0:59: partial seconds round up.
        prefs.edit().putBoolean(Constant.PREPARE_ENABLED, false).putInt(Constant.MINUTES_OF_ROUND, 1).commit();
        MainActivity activity = start();
        press(activity, R.id.startPauseButton);
        advance(500);
        assertEquals("1:00", text(activity, R.id.countDownTextView));
        advance(1000);
        assertEquals("0:59", text(activity, R.id.countDownTextView));
    }
}
