/*
 * Checks TTSManager against Robolectric's TextToSpeech shadow and reads what it sends to Unity
 * from standard output, where UnitySendMessage prints each message as Object.Method("message").
 * setUp points Unity at a fresh activity, builds the manager and keeps the shadow of the engine it
 * created. Tests that need a ready engine fire the init listener by hand. Expected strings put the
 * OnInit message before any later callback. sent() drains the main looper before it reads the
 * buffer, so queued messages have been printed by then.
 */
package com.evlalio.unity.plugins.tts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTSManagerTest.SilenceShadow.class)
public class TTSManagerTest {
    /** Records the silence that reaches the engine, which Robolectric does not serve. */
    @Implements(TextToSpeech.class)
    public static class SilenceShadow extends ShadowTextToSpeech {
        /**
         * Static, so it keeps the last request across tests; the one test that reads it sets it
         * first.
         */
        static String silence;

        @Implementation
        protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
            // Stored as "duration queueMode utteranceId". In playsSilence, true gives 1
            // (QUEUE_ADD), and Game, OnDone and quiet give the id Game;;OnDone;;quiet. False gives
            // 0, and a null object gives the id null.
            silence = durationInMs + " " + queueMode + " " + utteranceId;
            return TextToSpeech.SUCCESS;
        }
    }

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private TTSManager tts;
    private ShadowTextToSpeech engine;

    @Before
    public void setUp() {
        // Autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(sent, true));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        tts = new TTSManager("Game", "OnInit");
        // Valid only after the constructor above has created the engine.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    private String sent() {
        // Drains the main looper first so callbacks queued there have been printed.
        shadowOf(Looper.getMainLooper()).idle();
        return sent.toString();
    }

    private void init() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void initReportsSuccess() {
        init();
        assertTrue(tts.isInitialized());
        assertEquals("Game.OnInit(\"0\")\n", sent());
    }

    @Test
    public void initFailureReportsErrorAndSendsNoCallbacks() {
        // After a failed init, the speak below adds no OnDone line, so only OnInit("-1") is
        // printed.
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        tts.speak("Hi", true, AudioManager.STREAM_MUSIC, 1f, 0f, "Game", "OnDone", "hi");
        assertFalse(tts.isInitialized());
        assertEquals("Game.OnInit(\"-1\")\n", sent());
        // With no current activity, the new manager does not become initialized.
        UnityPlayer.currentActivity = null;
        assertFalse(new TTSManager("Game", "OnInit").isInitialized());
    }

    @Test
    public void checksAndSetsLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        assertTrue(tts.isLanguageAvailable("fr"));
        assertTrue(tts.setLanguage("fr"));
        assertFalse(tts.isLanguageAvailable("de"));
        assertFalse(tts.setLanguage("de"));
    }

    @Test
    public void speaksAndCallsBackOnlyWithAllThreeParts() {
        init();
        // A null method means no callback, and false maps to QUEUE_FLUSH.
        tts.speak("Hello", false, AudioManager.STREAM_MUSIC, 1f, 0f, "Game", null, "msg");
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        // The message a;;b contains the separator itself, and the expected OnDone shows it comes
        // back whole.
        tts.speak("Hello", true, AudioManager.STREAM_MUSIC, 0.5f, -1f, "Game", "OnDone", "a;;b");
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        assertEquals("Hello", engine.getLastSpokenText());
        Bundle params = ShadowTextToSpeech.getLastParams();
        assertEquals(AudioManager.STREAM_MUSIC, params.getInt("streamType"));
        assertEquals(0.5f, params.getFloat("volume"), 0f);
        assertEquals(-1f, params.getFloat("pan"), 0f);
        assertEquals("Game.OnInit(\"0\")\nGame.OnDone(\"a;;b\")\n", sent());
    }

    @Test
    public void playsSilence() {
        tts.playSilence(500, true, "Game", "OnDone", "quiet");
        assertEquals("500 1 Game;;OnDone;;quiet", SilenceShadow.silence);
        tts.playSilence(200, false, null, "OnDone", "quiet");
        assertEquals("200 0 null", SilenceShadow.silence);
    }

    @Test
    public void synthesizesToFileWithOrWithoutCallback() throws Exception {
        init();
        File file = new File(UnityPlayer.currentActivity.getCacheDir(), "a.wav");
        tts.synthesizeToFile("No callback here", file.getPath(), null, null, null);
        // The shadow writes the text plus a newline, and with no callback parts nothing is sent.
        assertEquals("No callback here\n", new String(Files.readAllBytes(file.toPath())));
        // Makes the next synthesis report success, so OnFile("a.wav") is sent.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.synthesizeToFile("Saved", file.getPath(), "Game", "OnFile", "a.wav");
        assertEquals("Saved\n", new String(Files.readAllBytes(file.toPath())));
        assertEquals("Game.OnInit(\"0\")\nGame.OnFile(\"a.wav\")\n", sent());
    }

    @Test
    public void setsPitchAndRate() {
        tts.setPitch(1.5f);
        tts.setSpeechRate(0.75f);
        // Pitch and rate sit in the engine's private mParams bundle scaled by 100, so 1.5 becomes
        // 150 and 0.75 becomes 75.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("pitch"));
        assertEquals(75, params.getInt("rate"));
    }

    @Test
    public void stopsAndShutsDown() {
        tts.stop();
        assertTrue(engine.isStopped());
        tts.shutdown();
        assertTrue(engine.isShutdown());
    }
}
