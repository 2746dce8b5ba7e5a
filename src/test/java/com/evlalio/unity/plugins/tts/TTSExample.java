/*
 * Walks through one typical game session against TTSManager under Robolectric and prints what
 * comes back: the engine starts, French is chosen, pitch and rate are set, a greeting is spoken
 * and saved to a file, and the engine is shut down.
 */
package com.evlalio.unity.plugins.tts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Does a game's part: mvn test -Dtest=TTSExample */
@RunWith(RobolectricTestRunner.class)
public class TTSExample {
    @Test
    public void run() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        TTSManager tts = new TTSManager("Speaker", "OnInit");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never calls its init listener on its own, so success is reported here
        // by hand before anything is spoken.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        System.out.println("setLanguage(fr): " + tts.setLanguage("fr"));
        tts.setPitch(1.2f);
        tts.setSpeechRate(0.9f);
        tts.speak("Bonjour", false, AudioManager.STREAM_MUSIC, 1f, 0f, "Speaker", "OnSpoken", "greeting");
        // Primes the shadow so the next file synthesis reports success, which lets the OnFile
        // callback fire.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        File file = new File(UnityPlayer.currentActivity.getCacheDir(), "bonjour.wav");
        tts.synthesizeToFile("Bonjour", file.getPath(), "Speaker", "OnFile", file.getName());
        // Runs the tasks queued on the main looper so pending callbacks print before shutdown.
        shadowOf(Looper.getMainLooper()).idle();
        tts.shutdown();
    }
}
