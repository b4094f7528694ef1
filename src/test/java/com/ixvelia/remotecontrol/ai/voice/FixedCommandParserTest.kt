/*
 * Checks the fixed command parser against a table of phrases, each paired with its expected action
 * and parameters.
 */
package com.ixvelia.remotecontrol.ai.voice

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FixedCommandParserTest {
    @Test
    fun parsesTheFixedCommandTable() = runBlocking {
        val parser = FixedCommandParser(RuntimeEnvironment.getApplication())
        // Covers trailing punctuation, polite wording and a space around an app name, a verb with
        // no app, an unrelated question and a blank input; the last three must give UNKNOWN.
        val cases = listOf(
            "返回。" to ("BACK" to emptyMap()),
            "回到桌面" to ("HOME" to emptyMap()),
            "打开最近任务" to ("RECENT_APPS" to emptyMap()),
            "向上滑动" to ("SCROLL_UP" to emptyMap()),
            "往下翻一下" to ("SCROLL_DOWN" to emptyMap()),
            "音量调大一点" to ("VOLUME_UP" to emptyMap()),
            "调低音量" to ("VOLUME_DOWN" to emptyMap()),
            "请帮我 打开微信吧！" to ("OPEN_APP" to mapOf("app" to "微信")),
            "今天天气怎么样" to ("UNKNOWN" to emptyMap()),
            "打开" to ("UNKNOWN" to emptyMap()),
            "  " to ("UNKNOWN" to emptyMap<String, String>())
        )
        for ((command, expected) in cases) {
            val result = parser.parse(command)
            assertEquals(command, expected, result.action to result.params)
            // UNKNOWN must carry confidence 0 and any matched action a positive one; the phrase
            // serves as the failure message.
            if (result.action == "UNKNOWN") {
                assertEquals(command, 0f, result.confidence)
            } else {
                assertTrue(command, result.confidence > 0f)
            }
        }
    }
}
