/*
 * Checks VoiceStartActivity's two gates before voice starts. The first is the microphone
 * disclosure and permission request: granting starts VoiceListeningService with the requested
 * mode, and denying records an error in the state store. The second is the wake mode check, which
 * offers to open the voice panel's settings sheet when the wake package is missing.
 */
package com.ixvelia.remotecontrol.ai.voice

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.client.ClientActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VoiceStartActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Launches the activity through setup(), with the mode key in the voice_mode extra.
     */
    private fun start(mode: String) = Robolectric.buildActivity(
        VoiceStartActivity::class.java,
        Intent(app, VoiceStartActivity::class.java).putExtra("voice_mode", mode)
    ).setup().get()

    @Test
    fun disclosureThenPermissionAnswerStartsTheServiceOrReportsTheDenial() {
        val activity = start("single")
        // The disclosure is an AppCompat dialog, unlike the framework AlertDialog in the wake
        // test.
        val disclosure = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(disclosure.isShowing)
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper work before the request is read.
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)

        // A denial puts the store into ERROR with the microphone message.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(VoiceAssistantPhase.ERROR, VoiceAssistantStateStore.currentSnapshot().phase)
        assertEquals("需要麦克风权限才能使用语音通话", VoiceAssistantStateStore.currentSnapshot().detail)

        // The grant is made in the app as well as passed in the result.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The service is started with the same mode key the activity was given.
        val service = shadowOf(app).nextStartedService
        assertEquals(VoiceListeningService::class.java.name, service.component?.className)
        assertEquals("single", service.getStringExtra("voice_mode"))
    }

    @Test
    fun wakeWithoutTheWakePackageOffersTheVoiceSettingsSheet() {
        // Granted up front, so only the wake check is under test.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = start("wake")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("语音输入不可用", shadowOf(dialog).title.toString())
        assertEquals("唤醒模式需要先下载唤醒包和本地中文语音包。", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val opened = shadowOf(activity).nextStartedActivity
        // Accepting finishes this activity without starting the service.
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedService)
        // The voice panel opens with its settings sheet, where the wake package is downloaded.
        assertEquals(ClientActivity::class.java.name, opened.component?.className)
        // Creating the panel from that intent should show the sheet; finding its wake download
        // button proves it did.
        Robolectric.buildActivity(ClientActivity::class.java, opened).setup()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDownloadWakeModel) != null)
    }
}
