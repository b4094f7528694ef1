/*
 * Drives VoiceListeningService through Robolectric's speech recognizer and text-to-speech shadows,
 * recording every phase and turn the two stores publish. Each test starts the service in one mode
 * and feeds it a recognized phrase. It then checks the exact phase sequence and the reply that was
 * recorded and spoken. In continuous mode it also checks what a recognizer error leaves in the
 * state.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase.ERROR
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase.LISTENING
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase.OFF
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase.PREPARING
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase.PROCESSING
import com.ixvelia.remotecontrol.ai.voice.VoiceAssistantPhase.SPEAKING
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceListeningServiceTest {
    private val phases = mutableListOf<VoiceAssistantPhase>()
    private val turns = mutableListOf<Pair<String, String>>()
    /**
     * Unsubscribe callbacks, run after each test so the store listeners stop writing into this
     * instance's lists.
     */
    private val removers = mutableListOf<() -> Unit>()

    @Before
    fun listen() {
        removers += VoiceAssistantStateStore.addListener { phases += it.phase }
        removers += VoiceAssistantEventStore.addListener { turns += it.userText to it.assistantText }
        // Drops whatever arrived while subscribing, so each recorded sequence starts with
        // PREPARING.
        phases.clear()
    }

    @After
    fun stopListening() = removers.forEach { it() }

    private fun start(mode: VoiceInteractionMode) {
        val intent = Intent(RuntimeEnvironment.getApplication(), VoiceListeningService::class.java)
            .putExtra("voice_mode", mode.key)
        Robolectric.buildService(VoiceListeningService::class.java, intent).create().startCommand(0, 1)
        // Reports TTS initialisation as SUCCESS by hand, through the listener the service
        // registered.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idleUntil { phases.lastOrNull() == LISTENING }
    }

    private fun idleUntil(done: () -> Boolean) {
        // Runs up to 400 rounds of 50 ms looper time, 20 s in all; the 5 ms real sleep gives other
        // threads time to publish. On timeout it fails with the phases seen so far.
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        throw AssertionError("phases so far: $phases")
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Delivers one recognition hypothesis as the recognizer's result.
     */
    private fun hear(text: String) = recognizer().triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    )

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun singleModeHearsParsesSpeaksAndStops() {
        start(VoiceInteractionMode.SINGLE)
        // The recognizer intent must request zh-CN.
        assertEquals("zh-CN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        hear("请帮我打开微信")
        idleUntil { phases.lastOrNull() == OFF }
        println("heard/said: $turns, spoken: ${spoken()}")
        // Single mode runs one full round and ends in OFF.
        assertEquals(listOf(PREPARING, LISTENING, PROCESSING, SPEAKING, OFF), phases)
        // The reply names the app parsed from the phrase.
        assertEquals(listOf("请帮我打开微信" to "收到指令：打开微信"), turns)
        assertEquals("收到指令：打开微信", spoken())
    }

    @Test
    fun continuousModeListensAgainUntilTheRecognizerFails() {
        start(VoiceInteractionMode.CONTINUOUS)
        hear("今天天气怎么样")
        // A second LISTENING means continuous mode started listening again after speaking.
        idleUntil { phases.count { it == LISTENING } == 2 }
        assertEquals(listOf(PREPARING, LISTENING, PROCESSING, SPEAKING, LISTENING), phases)
        assertEquals(listOf("今天天气怎么样" to "没听懂，请再说一遍"), turns)
        assertEquals("没听懂，请再说一遍", spoken())

        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        idleUntil { phases.lastOrNull() == ERROR }
        val snapshot = VoiceAssistantStateStore.currentSnapshot()
        println("error: ${snapshot.detail}")
        // The error code appears in the detail, and the snapshot still reports continuous mode.
        assertEquals("语音识别失败（错误码 ${SpeechRecognizer.ERROR_AUDIO}）", snapshot.detail)
        assertTrue(snapshot.continuous)
    }
}
