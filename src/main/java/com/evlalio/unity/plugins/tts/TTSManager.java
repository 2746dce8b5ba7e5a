/*
 * Bridges Unity scripts to the Android text-to-speech engine and reports results back through
 * UnitySendMessage. The constructor starts the engine asynchronously. Its init callback sets
 * mInitialized, installs a completion listener and reports the status code to the given object and
 * method. speak, playSilence and synthesizeToFile pack a callback target and message into the
 * utterance id as "object;;method;;message". The completion listener splits that id to notify
 * Unity when the utterance finishes, and the shared engine field becomes null after shutdown.
 */
package com.evlalio.unity.plugins.tts;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;

public class TTSManager {

    /**
     * Written from the engine's init callback and read by isInitialized on the caller's thread;
     * volatile keeps that write visible.
     */
    private volatile boolean mInitialized = false;
    private TextToSpeech mTTS = null;

    public TTSManager(final String gameObjectName, final String callbackMethodName) {
        try {
            // If construction throws, mTTS stays null, the flag stays false and no status message
            // is ever sent.
            mTTS = new TextToSpeech(UnityPlayer.currentActivity, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        mInitialized = true;
                        // Registered only on success, so utterance callbacks exist only with a
                        // working engine.
                        mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                            @Override
                            public void onUtteranceCompleted(String utteranceId) {
                                // utteranceId is "gameObject;;method;;message"
                                final String[] params = utteranceId.split(";;", 3);
                                // The split limit of 3 keeps any ";;" inside the message intact:
                                // "Player;;OnDone;;a;;b" gives "Player", "OnDone", "a;;b". Ids
                                // with fewer than two separators are ignored.
                                if (params.length == 3) {
                                    UnityPlayer.UnitySendMessage(params[0], params[1], params[2]);
                                }
                            }
                        });
                    }
                    // Sent whether or not init succeeded, as the decimal status, for example "0"
                    // for SUCCESS and "-1" for ERROR.
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, Integer.toString(status));
                }
            });
        } catch (Exception e) {
            mInitialized = false;
        } catch (Error e) {
            mInitialized = false;
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isLanguageAvailable(final String lang) {
        // Language-only, country and variant matches all count as available; missing data and
        // unsupported languages return negative codes and give false.
        return mTTS.isLanguageAvailable(new Locale(lang)) >= TextToSpeech.LANG_AVAILABLE;
    }

    public boolean isSpeaking() {
        return mTTS.isSpeaking();
    }

    public void playSilence(final int durationInMs,
                            final boolean queueMode,
                            final String gameObjectName,
                            final String callbackMethodName,
                            final String callbackMsg) {
        final HashMap<String, String> myHashRender = new HashMap<String, String>();
        // The id is set only when all three parts are non-null; otherwise the silence plays with
        // no completion message.
        if (gameObjectName != null && callbackMethodName != null && callbackMsg != null) {
            myHashRender.put("utteranceId",
                    String.format("%s;;%s;;%s", gameObjectName, callbackMethodName, callbackMsg));
        }
        // true appends after queued utterances; false drops them first.
        mTTS.playSilence(durationInMs, (queueMode ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH), myHashRender);
    }

    public boolean setLanguage(final String lang) {
        return mTTS.setLanguage(new Locale(lang)) >= TextToSpeech.LANG_AVAILABLE;
    }

    public void setPitch(final float pitch) {
        mTTS.setPitch(pitch);
    }

    public void setSpeechRate(final float rate) {
        mTTS.setSpeechRate(rate);
    }

    public void shutdown() {
        mTTS.stop();
        mTTS.shutdown();
        // After this, every method except isInitialized dereferences a null engine, so none of
        // them may be called.
        mTTS = null;
    }

    public void speak(final String text,
                      final boolean queueMode,
                      final int stream,
                      final float volume,
                      final float pan,
                      final String gameObjectName,
                      final String callbackMethodName,
                      final String callbackMsg) {
        final HashMap<String, String> myHashRender = new HashMap<String, String>();
        myHashRender.put("streamType", Integer.toString(stream));
        // Volume and pan are passed only from Honeycomb on; older versions get just the stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myHashRender.put("volume", Float.toString(volume));
            myHashRender.put("pan", Float.toString(pan));
        }
        if (gameObjectName != null && callbackMethodName != null && callbackMsg != null) {
            myHashRender.put("utteranceId",
                    String.format("%s;;%s;;%s", gameObjectName, callbackMethodName, callbackMsg));
        }
        // Uses the same queue rule as playSilence, and the completion message is sent only if the
        // id was set above.
        mTTS.speak(text, (queueMode ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH),
                myHashRender);
    }

    public void stop() {
        mTTS.stop();
    }

    public void synthesizeToFile(final String text,
                                 final String filename,
                                 final String gameObjectName,
                                 final String callbackMethodName,
                                 final String callbackMsg) {
        // Like speak and playSilence, a map is always passed: the engine reads the utterance id from it.
        final HashMap<String, String> myHashRender = new HashMap<String, String>();
        if (gameObjectName != null && callbackMethodName != null && callbackMsg != null) {
            myHashRender.put("utteranceId",
                    String.format("%s;;%s;;%s", gameObjectName, callbackMethodName, callbackMsg));
        }
        mTTS.synthesizeToFile(text, myHashRender, filename);
    }
}
