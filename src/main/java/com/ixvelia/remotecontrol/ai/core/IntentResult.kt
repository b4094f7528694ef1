package com.ixvelia.remotecontrol.ai.core

/** What a spoken command asks for: an action name, its parameters and how sure the parser is. */
data class IntentResult(
    val action: String,
    val params: Map<String, String>,
    val confidence: Float
)
