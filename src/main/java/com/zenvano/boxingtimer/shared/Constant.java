/*
 * Declares the app's shared constants: string keys for values of the current run, a gap time and
 * threshold for shakes, and for each setting a DEFAULT_ value next to a key constant of the same
 * name without the prefix. Because each default and its key come as a pair, a new setting needs
 * both.
 */
package com.zenvano.boxingtimer.shared;

public class Constant
{
    /**
     * Key strings for the current run's values, kept separate from the settings keys further down.
     */
    public static final String ACTUAL_ROUND = "actualRound";
    public static final String LEFT_TIME = "leftTime";
    public static final String END_LEFT_TIME = "endLeftTime";
    public static final String TIMER_RUNNING = "timerRunning";
    public static final String TIMER_PAUSED = "timerPaused";
    public static final String ROUND_STATUS = "roundStatus";

    /**
     * Milliseconds after a shake toggle in which another shake is ignored.
     */
    public static final long GAP_TIME = 750;

    //Config
    public static final int DEFAULT_NUMBER_OF_ROUNDS = 12;
    /**
     * Round length is minutes plus seconds: the defaults give 3 * 60 + 0 = 180 seconds, and the
     * rest defaults below give 1 * 60 + 0 = 60 seconds.
     */
    public static final int DEFAULT_MINUTES_OF_ROUND = 3;
    public static final int DEFAULT_SECONDS_OF_ROUND = 0;
    public static final int DEFAULT_MINUTES_OF_REST = 1;
    public static final int DEFAULT_SECONDS_OF_REST = 0;
    public static final boolean DEFAULT_MUST_RESTART = false;
    public static final boolean DEFAULT_START_SOUND_ROUND = true;
    public static final boolean DEFAULT_FINISH_ROUND_SOUND = true;
    public static final boolean DEFAULT_FINISHING_ROUND_SOUND = true;
    /**
     * Preparation defaults to 0 * 60 + 5 = 5 seconds, and the round warning below defaults to 0 *
     * 60 + 10 = 10 seconds.
     */
    public static final int DEFAULT_PREPARE_MIN = 0;
    public static final int DEFAULT_PREPARE_SEC = 5;
    public static final boolean DEFAULT_PREPARE_ENABLED = true;
    public static final boolean DEFAULT_WARNING_ROUND_ENABLED = true;
    public static final int DEFAULT_WARNING_ROUND_MIN = 0;
    public static final int DEFAULT_WARNING_ROUND_SEC = 10;
    public static final boolean DEFAULT_SPEAK_ENABLED = false;
    public static final boolean DEFAULT_SHARED_PREFERENCE_SHAKE = true;


    /**
     * The string, not the constant name, is the key, and the two can differ: SPEAK_ENABLED holds
     * "speak_voice", and the first group uses upper case while the later keys are lower case.
     */
    public static final String NUMBER_OF_ROUNDS = "NUMBER_OF_ROUNDS";
    public static final String MINUTES_OF_ROUND = "MINUTES_OF_ROUND";
    public static final String SECONDS_OF_ROUND = "SECONDS_OF_ROUND";
    public static final String MINUTES_OF_REST = "MINUTES_OF_REST";
    public static final String SECONDS_OF_REST = "SECONDS_OF_REST";
    public static final String MUST_RESTART = "MUST_RESTART";
    public static final String START_SOUND_ROUND = "start_sound_round";
    public static final String FINISH_ROUND_SOUND = "finish_sound_round";
    public static final String FINISHING_ROUND_SOUND = "finishing_sound_round";
    public static final String PREPARE_MIN = "prepare_min";
    public static final String PREPARE_SEC = "prepare_sec";
    public static final String PREPARE_ENABLED = "prepare_enabled";
    public static final String WARNING_ROUND_ENABLED = "warning_round_enabled";
    public static final String WARNING_ROUND_MIN = "warning_round_min";
    public static final String WARNING_ROUND_SEC = "warning_round_sec";
    public static final String SPEAK_ENABLED = "speak_voice";
    public static final String SHARED_PREFERENCE_SHAKE = "shared_preference_shake";

    public static final float SHAKE_THRESHOLD = 25;

}
