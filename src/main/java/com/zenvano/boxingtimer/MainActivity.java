/*
 * Runs a boxing interval timer with an optional preparation phase, then active rounds separated by
 * rests, ending after the configured number of rounds. Settings are read from the default shared
 * preferences and converted to milliseconds. One CountDownTimer at a time counts down leftTime,
 * and its onFinish moves timerStatus to the next phase and starts a new countdown. The start/pause
 * button and, when enabled, an accelerometer shake both go through ToggleTimer. When the activity
 * is recreated, saved state plus a wall-clock deadline let the new instance resume the countdown,
 * catching up a phase that ended in between.
 */
package com.zenvano.boxingtimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvano.boxingtimer.shared.Constant;
import com.zenvano.boxingtimer.shared.Enums;
import com.zenvano.boxingtimer.shared.SoundManager;
import com.zenvano.boxingtimer.shared.TextToSpeechManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    private Sensor sensorAccelerometer;
    private SensorManager sensorManager;


    TextView startPauseButton, countDownTextView, stopButton, roundTextView;
    OvershootInterpolator interpolator;
    CountDownTimer countDownTimer;
    Context context;
    LinearLayout mainLinearLayout;

    AdView mAdView;

    /**
     * leftTime is the remaining milliseconds of the current phase and endLeftTime the wall-clock
     * moment it reaches zero, set each time a countdown starts; roundTime and restTime are phase
     * lengths in milliseconds.
     */
    long leftTime, endLeftTime, roundMinutes, restMinutes, roundTime,restTime;
    /**
     * actualRound counts from 1, and during a rest it already holds the number of the next round.
     */
    int roundsNumber, actualRound, roundSeconds, restSeconds, warningMinutes, warningSeconds, preparationMin, preparationSec, preparationTime;

    /**
     * timerPaused tells a paused countdown, which resumes with its leftTime, apart from an idle
     * one, which restarts from the first phase.
     */
    boolean timerRunning, timerPaused, mustRestart, startSoundRound, finishingRound, finishRound, finishingRoundSoundPlayed, warningSoundEnabled, preparationEnabled, speakEnabled,
    shake, accelerometerFirstTime;

    /**
     * The previous accelerometer reading and the time of the last shake toggle, used to detect
     * shakes.
     */
    float xDifference, yDifference, zDifference, lastX, lastY, lastZ;
    long lastTime;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    Enums.TimerStatus timerStatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be bound first, because later steps such as InitTimer's SetColor and
        // InitScreen write to them.
        SetupActivity();

        InitSharedPreference();

        GetSharedPreference();

        // Must run before InitTimer, which picks the first phase from preparationTime and
        // roundTime.
        CalculateMillisecondsTime();

        InitTimer();

        InitScreen();

        InitAdvertisement();

        TextToSpeechManager.Init(context);

        SetColor();

        SetupShaker();

    }

    private void SetupShaker(){
        sensorManager =(SensorManager) getSystemService(Context.SENSOR_SERVICE) ;
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The first sensor event only seeds lastX/Y/Z, so its difference against the zero start
        // values never counts as a shake.
        accelerometerFirstTime = true;
        lastZ = lastY = lastX = 0;
        lastTime = System.currentTimeMillis();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The listener is registered again in onResume, so the sensor is only sampled while the
        // activity is in the foreground.
        if (sensorAccelerometer != null)
            sensorManager.unregisterListener(this, sensorAccelerometer);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i){ }

    @Override
    public void onSensorChanged(SensorEvent event){
        if(shake){
            if(event.sensor == sensorAccelerometer){
                if(accelerometerFirstTime){
                    accelerometerFirstTime = false;
                }else{
                    // Toggles are spaced at least GAP_TIME ms apart, so a single shake does not
                    // start the timer and then pause it straight away.
                    if((System.currentTimeMillis() - lastTime) > Constant.GAP_TIME){
                        xDifference = Math.abs(lastX - event.values[0]);
                        yDifference = Math.abs(lastY - event.values[1]);
                        zDifference = Math.abs(lastZ - event.values[2]);

                        // A shake is a jump above SHAKE_THRESHOLD on the x or y axis between two
                        // consecutive readings; only these two axes are compared.
                        if(xDifference > Constant.SHAKE_THRESHOLD || yDifference > Constant.SHAKE_THRESHOLD){
                            ToggleTimer();
                            lastTime = System.currentTimeMillis();
                        }
                    }
                }
                // The baseline is updated on every event, including those inside the gap, so each
                // difference is taken against the reading just before it.
                lastX = event.values[0];
                lastY = event.values[1];
                lastZ = event.values[2];
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Enough state is saved to rebuild the phase after recreation; the status enum is stored
        // by its name.
        savedInstanceState.putLong("leftTime", leftTime);
        savedInstanceState.putBoolean("timerRunning", timerRunning);
        savedInstanceState.putInt("actualRound", actualRound);
        savedInstanceState.putString("roundStatus", timerStatus.toString());
        savedInstanceState.putBoolean("timerPaused", timerPaused);
        savedInstanceState.putLong("endLeftTime", endLeftTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        leftTime = savedInstanceState.getLong("leftTime");
        timerRunning = savedInstanceState.getBoolean("timerRunning");
        actualRound = savedInstanceState.getInt("actualRound");
        // valueOf expects the enum name written by onSaveInstanceState.
        timerStatus = Enums.TimerStatus.valueOf(savedInstanceState.getString("roundStatus"));
        timerPaused = savedInstanceState.getBoolean("timerPaused");
        endLeftTime = savedInstanceState.getLong("endLeftTime");

        // While running, the remaining time is recomputed from the saved deadline, so time spent
        // during recreation still counts: a deadline 10 s ahead at save time, restored 2 s later,
        // gives leftTime 8000.
        if(timerRunning){
            leftTime = endLeftTime - System.currentTimeMillis();
        }

        // A phase that ran out during recreation is advanced once, and its negative remainder
        // carries into the next phase: a rest overshot by 3000 ms with roundTime 180000 becomes
        // active with leftTime 177000.
        if(leftTime <= 0){
            UpdateStateOffset();
        }

        RestoreRotatedScreen();
    }

    void SetColor(){
        // An idle timer is shown white whatever timerStatus holds, because InitTimer leaves the
        // status at preparation or active.
        if(!timerRunning && !timerPaused){
            mainLinearLayout.setBackgroundResource(R.drawable.gradient_background_white);
            return;
        }
        switch (timerStatus){
            case active:
                mainLinearLayout.setBackgroundResource(R.drawable.gradient_background_round);
                break;
            case rest:
                mainLinearLayout.setBackgroundResource(R.drawable.gradient_background_rest);
                break;
            case preparation:
                mainLinearLayout.setBackgroundResource(R.drawable.gradient_background_preparation);
                break;
            case end:
            case stopped:
                mainLinearLayout.setBackgroundResource(R.drawable.gradient_background_white);
        }
    }

    void RestoreRotatedScreen(){
        UpdateRoundText();
        UpdateTimerUI();
        // Restarts the countdown from the restored leftTime; StartTimer sets a fresh deadline.
        if(timerRunning){
            StartTimer();
        }
        SetColor();
    }

    /**
     * Follows the same phase order as the countdown's onFinish, but adds the next phase's length
     * to leftTime instead of replacing it, and starts no timer itself.
     */
    void UpdateStateOffset(){
        switch (timerStatus){
            case active:
                SoundManager.getInstance().EndRound(context, finishRound);

                if(actualRound < roundsNumber){
                    ++actualRound;
                    timerStatus = Enums.TimerStatus.rest;
                    leftTime += restTime;

                    UpdateRoundText();
                }else{
                    leftTime = 0;
                    FinishTimer();
                    // A recreated activity has no countdown for PauseTimer to cancel.
                    timerRunning = false;
                }
                break;
            case rest:
            case preparation:
                timerStatus = Enums.TimerStatus.active;
                leftTime += roundTime;
                UpdateRoundText();
                break;

        }
        SetColor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    private void InitAdvertisement(){
        // The ads SDK is initialized with an empty completion callback before the banner loads its
        // request.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    private void InitSharedPreference(){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
    }

    private void GetSharedPreference(){
        roundsNumber = sharedPreferences.getInt("NUMBER_OF_ROUNDS", Constant.DEFAULT_NUMBER_OF_ROUNDS);
        roundMinutes = sharedPreferences.getInt("MINUTES_OF_ROUND", Constant.DEFAULT_MINUTES_OF_ROUND);
        roundSeconds = sharedPreferences.getInt("SECONDS_OF_ROUND", Constant.DEFAULT_SECONDS_OF_ROUND);
        restMinutes = sharedPreferences.getInt("MINUTES_OF_REST", Constant.DEFAULT_MINUTES_OF_REST);
        restSeconds = sharedPreferences.getInt("SECONDS_OF_REST", Constant.DEFAULT_SECONDS_OF_REST);
        // MUST_RESTART is consumed by UpdateTimer on resume.
        this.mustRestart = sharedPreferences.getBoolean("MUST_RESTART", false);
        startSoundRound = sharedPreferences.getBoolean("start_sound_round", true);
        finishingRound = sharedPreferences.getBoolean("finishing_sound_round", true);
        finishRound = sharedPreferences.getBoolean("finish_sound_round", true);
        warningSoundEnabled = sharedPreferences.getBoolean("warning_round_enabled", true);
        warningMinutes = sharedPreferences.getInt("warning_round_min", Constant.DEFAULT_WARNING_ROUND_MIN);
        warningSeconds = sharedPreferences.getInt("warning_round_sec", Constant.DEFAULT_WARNING_ROUND_SEC);
        preparationSec = sharedPreferences.getInt("prepare_sec", Constant.DEFAULT_PREPARE_SEC);
        preparationMin = sharedPreferences.getInt("prepare_min", Constant.DEFAULT_PREPARE_MIN);
        preparationEnabled = sharedPreferences.getBoolean("prepare_enabled", true);
        speakEnabled = sharedPreferences.getBoolean("speak_voice", false);
        shake= sharedPreferences.getBoolean("shared_preference_shake", true);

        TextToSpeechManager.Config(speakEnabled);
    }

    void CalculateMillisecondsTime(){
        // roundMinutes is a long, so this product is computed in long; 3 minutes and 0 seconds
        // give (180 + 0) * 1000 = 180000.
        roundTime = (60*roundMinutes + roundSeconds)*1000;
        restTime = (60*restMinutes + restSeconds)*1000;
        preparationTime = (60*preparationMin + preparationSec)*1000;
    }

    void InitTimer(){
        // The preparation phase is used only when it is enabled and has a nonzero length;
        // otherwise the first round starts directly.
        if(preparationTime > 0 && preparationEnabled){
            leftTime = preparationTime;
            timerStatus = Enums.TimerStatus.preparation;
        }else{
            leftTime = roundTime;
            timerStatus = Enums.TimerStatus.active;
        }

        timerRunning = false;
        actualRound = 1;
        SetColor();
    }


    void SetupActivity(){
        setContentView(R.layout.activity_main);

        mainLinearLayout = this.findViewById(R.id.main_linear_layout);
        mainLinearLayout.setBackgroundColor(0x00000020);

        this.timerPaused  = false;

        interpolator = new OvershootInterpolator();


        countDownTextView = findViewById(R.id.countDownTextView);

        roundTextView = findViewById(R.id.roundTextView);

        startPauseButton = findViewById(R.id.startPauseButton);
        startPauseButton.setOnClickListener((view)->{
            ToggleTimer();
        });

        stopButton = findViewById(R.id.stopButton);
        // Stop cancels the countdown, resets to the first phase and clears the paused flag, so the
        // next start begins from scratch.
        stopButton.setOnClickListener((view)->{
            StopAnimation();
            StopTimer();
            timerPaused  = false;
            SetColor();
        });

        ImageButton imgBtnConfig = findViewById(R.id.imagBtnConfig);

        imgBtnConfig.setOnClickListener((View view)->{
            startActivity(new Intent(this, SettingActivity.class));
        });

        // Kept for the SoundManager calls made from the countdown callback and from
        // UpdateStateOffset.
        this.context = this;
        this.finishingRoundSoundPlayed = false;
    }

    void InitScreen(){
        UpdateRoundText();
        UpdateTimerUI();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are re-read on every resume so that changed settings take effect on return.
        GetSharedPreference();
        UpdateTimer();

        sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void UpdateTimer(){
        // A true MUST_RESTART recomputes the phase lengths and stops the timer; it is written back
        // as false with commit, so the reset happens once.
        if(mustRestart){
            CalculateMillisecondsTime();

            editor.putBoolean("MUST_RESTART", false);
            editor.commit();
            mustRestart =false;
            StopTimer();
        }
    }

    void UpdateRoundText(){
        switch (timerStatus){
            case active:
                roundTextView.setText(getText(R.string.round) + " " + actualRound + " / " + roundsNumber);
                break;
            case rest:
                // actualRound was already incremented when the rest began, so subtracting one
                // names the round just finished: after round 1, actualRound is 2 and the label
                // reads rest 1.
                roundTextView.setText(getText(R.string.rest) + " " + (actualRound-1));
                break;
            case end:
                roundTextView.setText(getText(R.string.end));
                break;
            case preparation:
                roundTextView.setText(getText(R.string.preparation));
                break;
        }
    }

    void StopAnimation(){
        startPauseButton.setBackgroundResource(R.drawable.start_background_button);
    }

    void StartPauseAnimation(){

        // Called before timerRunning changes, so it reads the old state: a running timer, which is
        // about to pause, gets the start background.
        if(!timerRunning) {
            startPauseButton.setBackgroundResource(R.drawable.paused_background_button);
        }else{
            startPauseButton.setBackgroundResource(R.drawable.start_background_button);
        }
    }

    void ToggleTimer(){
        StartPauseAnimation();
        if(timerRunning){
            PauseTimer();
            timerPaused = true;
        }else{
            if(timerPaused){
                timerPaused = false;
            }else{
                // Neither running nor paused means idle or ended, so the sequence restarts from
                // the first phase.
                InitTimer();
                UpdateRoundText();
                UpdateTimerUI();
            }

            // Announces the current phase label before counting begins.
            TextToSpeechManager.Speak(roundTextView.getText().toString());
            StartTimer();
        }

        SetColor();
    }

    void StartTimer(){
        // This deadline lets onRestoreInstanceState recompute the remaining time after recreation.
        endLeftTime = System.currentTimeMillis() + leftTime;
        // Clearing the flag here allows the warning sound once per started countdown.
        finishingRoundSoundPlayed = false;

        // The start sound plays only when an active phase begins at its full length, not when a
        // paused round resumes with time left.
        if(timerStatus == Enums.TimerStatus.active && leftTime == roundTime){
            SoundManager.getInstance().StartRound(this, startSoundRound);
        }

        // Ticks every 100 ms; each tick stores the remaining milliseconds, so pausing and saving
        // state keep the current value.
        countDownTimer = new CountDownTimer(leftTime, 100){
            public void onTick(long l){
                leftTime = l;
                UpdateTimerUI();
                FinishingSound();
            }

            public void onFinish(){
                switch (timerStatus){
                    case active:
                        SoundManager.getInstance().EndRound(context, finishRound);
                        if(actualRound < roundsNumber){
                            ++actualRound;
                            timerStatus = Enums.TimerStatus.rest;
                            // NewTimer replaces countDownTimer with a fresh countdown for the
                            // rest.
                            NewTimer();
                            UpdateRoundText();
                        }else{
                            // The last round has ended, so no new countdown is started.
                            FinishTimer();
                        }
                        break;
                    case rest:
                    case preparation:
                        timerStatus = Enums.TimerStatus.active;
                        UpdateRoundText();
                        NewTimer();
                        break;
                }

                SetColor();
                // Announces the label of the phase just entered.
                TextToSpeechManager.Speak(roundTextView.getText().toString());

            }
        }.start();

        timerRunning = true;
        startPauseButton.setText(R.string.pause);
    }

    /**
     * Zeroes leftTime so the display reads 0:00, cancels the countdown and marks the sequence as
     * ended; it resets actualRound to 1 while the label shows end.
     */
    void FinishTimer(){
        actualRound = 1;
        roundTextView.setText(R.string.end);
        leftTime = 0;
        UpdateTimerUI();
        PauseTimer();

        timerStatus = Enums.TimerStatus.end;
        SetColor();
    }


    /**
     * Loads the full length of the phase that timerStatus now names, then starts a countdown for
     * it.
     */
    void NewTimer(){
            switch (timerStatus){
            case active:
                leftTime = roundTime;
                break;
            case rest:
                leftTime = restTime;
                break;
            case preparation:
                leftTime = preparationTime;
                break;
        }
        StartTimer();
    }

    void PauseTimer(){
        // countDownTimer is null before the first start and in a freshly recreated activity, and
        // in that case nothing changes.
        if(countDownTimer != null){
            countDownTimer.cancel();
            timerRunning = false;
            startPauseButton.setText(R.string.start);
        }
    }

    void StopTimer(){
        PauseTimer();
       InitTimer();
       InitScreen();
    }

    void UpdateTimerUI(){
        // Whole minutes plus seconds rounded up, so the display reaches 0:00 only at zero: 65000
        // ms shows 1:05, and 59500 ms gives ceil(59.5) = 60 seconds, carried over to 1:00.
        long minutes = leftTime/60000;
        long seconds = (long)Math.ceil((leftTime % 60000)/1000.0f);

        if(seconds == 60){
            ++minutes;
            seconds = 0;
        }

        String textLeft = minutes+":";
        if(seconds < 10){
            textLeft += "0";
        }
        textLeft += String.valueOf(seconds);

        countDownTextView.setText(textLeft);
    }

    void FinishingSound(){
        long minutes = leftTime/60000;
        // Uses the same rounding as the display, so the warning fires when the shown time equals
        // the configured warning time, only during active rounds and only once per countdown.
        long seconds = (long)Math.ceil((leftTime % 60000)/1000.0f);

        if(seconds == 60){
            ++minutes;
            seconds = 0;
        }

        if(warningSoundEnabled && minutes == warningMinutes && seconds == warningSeconds && !finishingRoundSoundPlayed && timerStatus == Enums.TimerStatus.active){
            SoundManager.getInstance().FinishingRound(this, finishingRound);
            finishingRoundSoundPlayed = true;
        }
    }
}
