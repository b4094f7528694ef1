/*
 * Turns recognised speech into an IntentResult. parse reduces the text to its core, tries the
 * companion's rules in list order and keeps the first one that matches the whole text. describe
 * maps a result back to the short phrase that the voice service speaks in its reply.
 */
package com.ixvelia.remotecontrol.ai.voice

import com.ixvelia.remotecontrol.ai.core.IntentResult

/**
 * 规则解析固定的中文遥控指令。先规整文本（去空白、标点、礼貌前缀和句尾语气词），
 * 再按顺序整句匹配规则表；都不匹配时返回 UNKNOWN，置信度 0。
 */
class EnhancedRuleBasedIntentParser {

    /**
     * The pattern must match the entire normalized text, and the confidence is copied unchanged
     * into the result.
     */
    private class Rule(val action: String, val pattern: Regex, val confidence: Float)

    fun parse(command: String): IntentResult {
        val text = normalize(command)
        for (rule in rules) {
            val match = rule.pattern.matchEntire(text) ?: continue
            // Only OPEN_APP has a capturing group: the app's name.
            val params = match.groupValues.getOrNull(1)?.let { mapOf("app" to it) } ?: emptyMap()
            return IntentResult(rule.action, params, rule.confidence)
        }
        /**
         * Empty input also ends here, because every pattern needs at least one character.
         */
        return IntentResult(UNKNOWN, emptyMap(), 0f)
    }

    /**
     * Example: "请帮我打开设置吧。" loses the full stop, then the prefix 请帮我 and the trailing 吧. That
     * leaves 打开设置, which OPEN_APP matches with app = 设置.
     */
    private fun normalize(command: String): String =
        command.replace(Regex("[\\p{P}\\p{S}\\s]"), "")
            .replace(Regex("^(请你?|帮我|麻烦你?|给我)+"), "")
            .replace(Regex("(一下|吧)+$"), "")

    companion object {
        const val UNKNOWN = "UNKNOWN"

        // Order matters: 打开最近任务 is RECENT_APPS, not OPEN_APP.
        private val rules = listOf(
            Rule("HOME", Regex("(?:回到|返回|回)?(?:桌面|主页|主屏幕)"), 0.95f),
            Rule("BACK", Regex("返回(?:上一[页步级])?|后退|上一页"), 0.95f),
            Rule("RECENT_APPS", Regex("(?:打开)?(?:最近任务|最近应用|多任务|后台任务)"), 0.9f),
            Rule("SCROLL_UP", Regex("(?:向上|往上)(?:滑动?|滚动?|翻)?|上滑|上翻"), 0.9f),
            Rule("SCROLL_DOWN", Regex("(?:向下|往下)(?:滑动?|滚动?|翻)?|下滑|下翻"), 0.9f),
            Rule("VOLUME_UP", Regex("(?:调高|调大|加大|增大|提高)音量|音量(?:调高|调大|加大|大)(?:一?点)?|大声一?点"), 0.9f),
            Rule("VOLUME_DOWN", Regex("(?:调低|调小|减小|降低)音量|音量(?:调低|调小|减小|小)(?:一?点)?|小声一?点"), 0.9f),
            Rule("OPEN_APP", Regex("(?:打开|启动|开启)(.+)"), 0.8f)
        )

        /** 指令的中文说法，UNKNOWN 时为 null。 */
        fun describe(intent: IntentResult): String? = when (intent.action) {
            "HOME" -> "回到桌面"
            "BACK" -> "返回"
            "RECENT_APPS" -> "打开最近任务"
            "SCROLL_UP" -> "向上滑动"
            "SCROLL_DOWN" -> "向下滑动"
            "VOLUME_UP" -> "调高音量"
            "VOLUME_DOWN" -> "调低音量"
            "OPEN_APP" -> intent.params["app"]?.let { "打开$it" }
            else -> null
        }
    }
}
