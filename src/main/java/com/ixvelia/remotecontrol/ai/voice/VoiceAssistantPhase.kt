/*
 * Lists the assistant's states, each with a label, a hint and whether the user may speak; only
 * WAKE_LISTENING and LISTENING allow speech.
 */
package com.ixvelia.remotecontrol.ai.voice

enum class VoiceAssistantPhase(
    val label: String,
    val hint: String,
    val canSpeak: Boolean
) {
    OFF("语音已关闭", "点击开启持续语音", false),
    PREPARING("正在准备语音", "正在加载本地语音引擎，请稍候", false),
    WAITING_WAKE_WORD("等待唤醒", "请说“星河助手”", false),
    WAKE_LISTENING("已唤醒，可以说话", "请说出你的指令", true),
    LISTENING("可以说话", "正在等待你的指令", true),
    PROCESSING("正在执行", "请稍候，不要重复说话", false),
    SPEAKING("语音播报中", "播报结束后可以继续说话", false),
    PAUSED("语音已暂停", "远程控制仍可继续使用", false),
    ERROR("语音异常", "点击重新开启", false)
}
