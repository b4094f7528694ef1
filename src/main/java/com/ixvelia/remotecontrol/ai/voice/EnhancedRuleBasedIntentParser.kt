package com.ixvelia.remotecontrol.ai.voice

import com.ixvelia.remotecontrol.ai.core.IntentResult

class EnhancedRuleBasedIntentParser {
    fun parse(command: String): IntentResult = IntentResult("UNKNOWN", emptyMap(), 0f)
}
