/*
 * Speaks text aloud through one shared TextToSpeech engine held by a lazily created singleton,
 * gated by a boolean stored under SPEECH_VOICE in the routing preferences file, which is off by
 * default. The engine is created on the first say call and again after shutdown; its init callback
 * sets the ready flag, and until then only the text of the call that created the engine gets
 * spoken.
 */
package com.calvitia.ui.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.calvitia.ui.R;

import java.util.Locale;

public class TextToSpeechHelper {

    private static TextToSpeechHelper instance;

    private boolean ready;
    private TextToSpeech textToSpeech;

    public static synchronized TextToSpeechHelper getInstance() {
        if (instance == null) {
            instance = new TextToSpeechHelper();
        }

        return instance;
    }

    private TextToSpeechHelper() {
    }

    public void say(final Context context, final CharSequence text) {
        if (context == null) {
            return;
        }

        if (!isSpeechPreferenceEnabled(context)) {
            return;
        }

        // A say call made while an engine is still initializing shuts that engine down and starts
        // a fresh one, so only the newest text is spoken once init completes.
        if (!ready) {
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            // The one-element array lets the listener refer to the engine it belongs to; the
            // identity check drops callbacks from engines replaced since then.
            final TextToSpeech[] engine = new TextToSpeech[1];
            engine[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.ERROR || engine[0] != textToSpeech) {
                        return;
                    }
                    final int result = engine[0].setLanguage(Locale.getDefault());

                    // If the default locale lacks data or support, ready stays false and later
                    // calls keep rebuilding the engine.
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        ready = true;
                        speak(text);
                    }
                }
            });
            textToSpeech = engine[0];
        } else {
            speak(text);
        }
    }

    private void speak(final CharSequence text) {
        if (!ready) {
            return;
        }
        if (textToSpeech != null) {
            textToSpeech.setPitch((float) 1.0);
            textToSpeech.setSpeechRate((float) 1.0);
            // QUEUE_FLUSH cuts off whatever is being spoken; the utterance id is the text's hash
            // code.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(text.hashCode()));
        }
    }

    public void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        // Clearing ready makes the next say build a new engine.
        ready = false;
    }

    public boolean isSpeechPreferenceEnabled(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        final boolean speechEnabled = preferences.getBoolean("SPEECH_VOICE", false);
        return speechEnabled;
    }

    public void setSpeechPreference(final Context context, final boolean enabled) {
        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        preferences.edit().putBoolean("SPEECH_VOICE", enabled).apply();
    }
}
