/*
 * Wraps one static TextToSpeech engine. Init builds the engine and sets its pitch and rate, Config
 * turns speech on or off, and Speak reads text only while speech is on. Init must run before Speak
 * is called with speech on, because Speak uses the engine field directly.
 */
package com.zenvano.boxingtimer.shared;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class TextToSpeechManager {

    private static TextToSpeech textToSpeech;
    private static final TextToSpeechManager ourInstance = new TextToSpeechManager();
    static TextToSpeechManager getInstance() {
        return ourInstance;
    }
    static boolean resultInit = false;

    static boolean isEnabled;
    /**
     * Returns resultInit as it stands when the constructor returns; the listener sets it later,
     * once the engine reports its status.
     */
    public static boolean Init(final Context context)
    {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status==TextToSpeech.SUCCESS)
                {
                    int initResult = textToSpeech.setLanguage(context.getResources().getConfiguration().locale);
                    // Only these two results count as failure; any other result from setLanguage
                    // marks the engine as ready.
                    if (initResult == TextToSpeech.LANG_MISSING_DATA || initResult == TextToSpeech.LANG_NOT_SUPPORTED)
                    {
                        resultInit = false;
                    }
                    else
                    {
                        resultInit = true;
                    }
                }
                else
                {
                    resultInit = false;
                }
            }
        });
        textToSpeech.setPitch(1);
        // A pitch of 1 is normal; a rate of 0.6 speaks at 60% of normal speed.
        textToSpeech.setSpeechRate(0.6f);
        return resultInit;
    }

    private TextToSpeechManager() {
    }

    public static void Config(boolean isEnabled) {
        TextToSpeechManager.isEnabled = isEnabled;
    }

    public  static void Speak(String text)
    {
        if (isEnabled) {
            // QUEUE_FLUSH drops any speech still queued, so the newest text starts at once.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

}
