/*
 * Carries a license page's display text, parsed from JSON by Gson with each property bound to its
 * same-named key.
 */
package com.ixvelia.remotecontrol.license.dto

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so an absent key yields null and callers need their own fallback text.
 */
data class LicensePageCopyResponse(
    @SerializedName("appChannel")
    val appChannel: String?,
    @SerializedName("locale")
    val locale: String?,
    @SerializedName("pageKey")
    val pageKey: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("subtitle")
    val subtitle: String?,
    @SerializedName("purchaseTitle")
    val purchaseTitle: String?,
    @SerializedName("purchaseSubtitle")
    val purchaseSubtitle: String?,
    @SerializedName("primaryAction")
    val primaryAction: String?,
    @SerializedName("secondaryAction")
    val secondaryAction: String?
)
