/*
 * Speaks one message through a TextToSpeech engine kept in static fields that all instances share.
 * Building a TtsHelper shuts down any earlier engine and starts a new one. The engine later calls
 * onInit, which waits one second, registers a listener for the utterance ID END, records the
 * language name and sets ready. speak queues text under that ID. When it finishes, done is set,
 * and on API 15 and later the engine is also shut down, so it cannot speak again.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 *
 * @Description: Wraps the TextToSpeech engine and speaks
 *               the given text out loud.
 *
 */
public class TtsHelper implements TextToSpeech.OnInitListener {


    /**
     * Reset to false when onInit starts and set true only when its setup runs to the end.
     */
    public  static boolean ready = false;
    /**
     * Set true when the END utterance finishes; nothing in this class sets it back to false.
     */
    public static boolean done = false;
    public static TextToSpeech tts = null;
    public static ArrayList<Locale> locales = new ArrayList<Locale>();
    public static ArrayList<String> messages = new ArrayList<>(1);
    public static ArrayList<String> labels = new ArrayList<>(1);
    /**
     * Display name of the engine's language after onInit, or a single space when the engine
     * reports none.
     */
    public static String languageName = "";
    Context appContext;

    public TtsHelper(Context context){
       // Only the application context is kept; the engine itself is created with the context that
       // was passed in.
       appContext = context.getApplicationContext();
        try {
            // The engine calls onInit on this instance later. Until then, ready stays false. An
            // earlier engine is shut down first, as this one replaces it.
            if (tts != null) tts.shutdown();
            tts = new TextToSpeech(context, this);
        } catch (Exception ignore) {}
    }

    /**
     * Stops speech and shuts the engine down but leaves tts set, unlike release.
     */
    public static void stop() {
        try{
            if(tts!=null){
                tts.stop();
                tts.shutdown();
            }
        }catch (Exception ignore){}
    }

    private void pauseBriefly() {
        try {
            // Blocks the thread that runs onInit for one second before setup continues.
            Thread.sleep(1000);
        } catch (Exception nosleep) {}
    }

    //Text to speech method
    @SuppressLint("NewApi")
    public boolean speak(String message) {
        try {
            if (tts != null) {
                HashMap<String, String> params = new HashMap();
                // END is the ID both completion listeners look for, so only this call can make
                // done true.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "END");
                // QUEUE_FLUSH drops anything still queued or playing. true only means the call did
                // not throw, not that the speech finished.
                tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
            } else {
                return false;
            }
        } catch (Exception e){
            return false;
        }

        return true;
    }


    //Shut down and release the engine
    protected void release() {
        // Clearing tts makes later speak calls return false until a new TtsHelper is built.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }


    //Initialize the TTS method
    @SuppressLint("NewApi") @Override
    public void onInit(int status) {
        ready = false;
        boolean ok = status == TextToSpeech.SUCCESS;
        if (ok) {
            try {
                pauseBriefly();
                if (tts != null) {
                    // UtteranceProgressListener exists from API 15 on. Older platforms get the
                    // completion listener, which sets done but does not shut the engine down.
                    if (Build.VERSION.SDK_INT >= 15) {
                        try {
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onDone(String utteranceId) {
                                    // Only the END utterance ends the session: the engine is
                                    // stopped and shut down before done is set.
                                    if (utteranceId.compareToIgnoreCase("END") == 0) {
                                        if (tts != null) {
                                            tts.stop();
                                            tts.shutdown();
                                        }
                                        done = true;
                                        Log.v("Infonumber", "onDone - " + utteranceId);
                                    }
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    tts.shutdown();
                                    Log.v("Infonumber", "onError - " + utteranceId);
                                }

                                @Override
                                public void onStart(String utteranceId) {
                                    Log.v("Infonumber", "onStart - " + utteranceId);
                                }
                            });
                        } catch (Exception e){}
                    } else {
                        try {
                            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(String uttId) {
                                    if (uttId.compareToIgnoreCase("END") == 0) {
                                        done = true;
                                    }
                                }
                            });
                        } catch (Exception e){}
                    }
                }
                if (tts != null) {
                    Locale currentLocale = tts.getLanguage();
                    if (currentLocale != null) {
                        languageName = currentLocale.getDisplayLanguage();
                    } else {
                        languageName = " ";
                    }
                }
                // An exception anywhere above leaves ready false.
                ready = true;
            } catch (Exception npe) {
                 }
        }
    }
}
