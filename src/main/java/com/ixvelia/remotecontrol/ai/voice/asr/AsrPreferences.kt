package com.ixvelia.remotecontrol.ai.voice.asr

import android.content.Context

/** The recognition engine and the local model the user chose. */
object AsrPreferences {
    enum class Engine {
        SYSTEM,
        AUTO,
        LOCAL
    }

    private const val PREFS = "asr_prefs"
    private const val KEY_ENGINE = "engine"
    private const val KEY_MODEL_ID = "selected_model_id"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** SYSTEM until another engine is chosen; an unknown stored name also reads as SYSTEM. */
    fun getEngine(context: Context): Engine =
        prefs(context).getString(KEY_ENGINE, null)
            ?.let { name -> Engine.entries.firstOrNull { it.name == name } }
            ?: Engine.SYSTEM

    fun setEngine(context: Context, engine: Engine) {
        prefs(context).edit().putString(KEY_ENGINE, engine.name).apply()
    }

    fun getSelectedModelId(context: Context): String =
        prefs(context).getString(KEY_MODEL_ID, null) ?: AsrModelCatalog.liteModel.modelId

    fun setSelectedModelId(context: Context, modelId: String) {
        prefs(context).edit().putString(KEY_MODEL_ID, modelId).apply()
    }
}
