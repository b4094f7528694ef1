/*
 * Runs a spoken command through EnhancedRuleBasedIntentParser on the Default dispatcher, so
 * callers get an IntentResult without blocking their own thread.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.content.Context
import android.util.Log
import com.ixvelia.remotecontrol.ai.core.IntentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 固定指令解析器，直接使用规则解析器处理指令。
 */
class FixedCommandParser(context: Context) {

    private val intentParser: EnhancedRuleBasedIntentParser = EnhancedRuleBasedIntentParser()

    /**
     * Any exception from the rule parser is logged and returned as an "UNKNOWN" IntentResult with
     * an empty map and 0f, so callers never see a throw.
     */
    suspend fun parse(command: String): IntentResult = withContext(Dispatchers.Default) {
        try {
            intentParser.parse(command)
        } catch (e: Exception) {
            Log.e(TAG, "固定指令解析失败", e)
            IntentResult("UNKNOWN", emptyMap(), 0f)
        }
    }

    companion object {
        private const val TAG = "FixedCommandParser"
    }
}
