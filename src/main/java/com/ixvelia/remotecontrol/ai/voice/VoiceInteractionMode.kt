/*
 * Defines the three voice interaction modes, each with a stored key and display text; fromKey maps
 * a stored key back to its mode.
 */
package com.ixvelia.remotecontrol.ai.voice

enum class VoiceInteractionMode(
    val key: String,
    val label: String,
    val icon: String,
    val hint: String,
) {
    SINGLE(
        key = "single",
        label = "单次模式",
        icon = "单",
        hint = "说一句，执行一次",
    ),
    CONTINUOUS(
        key = "continuous",
        label = "持续模式",
        icon = "连",
        hint = "可以随时直接说话",
    ),
    WAKE(
        key = "wake",
        label = "唤醒模式",
        icon = "唤",
        hint = "先说“小栗子”，再说指令",
    );

    companion object {
        fun fromKey(key: String?): VoiceInteractionMode {
            // A null or unknown key falls back to CONTINUOUS.
            return entries.firstOrNull { it.key == key } ?: CONTINUOUS
        }
    }
}
