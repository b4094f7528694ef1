/*
 * Drives IdentityBindingClient's SMS binding dialog and its status refresh on Robolectric against
 * a BackendStandIn backend that is started before each test and closed after it. openAndSendCode
 * opens the dialog from a ClientActivity in a Main-dispatcher coroutine and reaches its views
 * through Opened. It then types the phone number, clicks send and waits until the sent-code
 * feedback shows. The tests go on to confirm with the right or a wrong code and check the dialog,
 * its buttons and the identity_binding preferences read through prefs. Work finishes on other
 * threads, so every check on asynchronous results goes through waitFor, which also pumps the main
 * looper.
 */
package com.ixvelia.remotecontrol.backend

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvelia.remote.official.R
import com.ixvelia.remotecontrol.client.ClientActivity
import com.ixvelia.stubs.backend.BackendStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class IdentityBindingClientTest {
    /**
     * Typed into the dialog, and also used to ask the backend which SMS code it issued for this
     * number.
     */
    private val phone = "13800138000"
    private lateinit var backend: BackendStandIn
    /**
     * Read anew on each access from the identity_binding preferences, where the tests expect
     * bound_<deviceId>, pending_token and pending_resend_at.
     */
    private val prefs
        get() = RuntimeEnvironment.getApplication()
            .getSharedPreferences("identity_binding", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        backend = BackendStandIn.start()
    }

    @After
    fun tearDown() {
        backend.close()
    }

    /**
     * Polls condition every 20 ms and idles the main looper between polls, so posted UI updates
     * and Main-dispatcher continuations get to run. It fails with "timed out" after 10 seconds.
     * The condition is checked before the first sleep, so a condition that is already true returns
     * at once.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20L)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Looks up the dialog's views once, at construction, and the !! fails the test at once if an
     * id is missing from the layout. confirm is instead fetched from the dialog on every access.
     */
    private class Opened(val result: Deferred<Boolean>, val dialog: AlertDialog) {
        val phone: EditText = dialog.findViewById(R.id.etBindingPhone)!!
        val code: EditText = dialog.findViewById(R.id.etBindingCode)!!
        val send: Button = dialog.findViewById(R.id.btnBindingSendCode)!!
        val feedback: TextView = dialog.findViewById(R.id.tvBindingFeedback)!!
        val confirm: Button get() = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Idling the main looper lets the launched coroutine show the dialog before
     * ShadowDialog.getLatestDialog reads it. After the code is sent, the send button must be
     * disabled and must show a 60-second countdown.
     */
    private fun openAndSendCode(deviceId: String): Opened {
        val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        val result = CoroutineScope(Dispatchers.Main).async {
            IdentityBindingClient.showBindingDialog(activity, deviceId)
        }
        ShadowLooper.idleMainLooper()
        val opened = Opened(result, ShadowDialog.getLatestDialog() as AlertDialog)
        opened.phone.setText(phone)
        opened.send.performClick()
        waitFor { opened.feedback.text.toString() == "验证码已发送，请查收短信" }
        assertFalse(opened.send.isEnabled)
        assertEquals("60秒后重新获取", opened.send.text.toString())
        return opened
    }

    @Test
    fun bindsWithTheSmsCode() {
        val opened = openAndSendCode("dev-1")
        // The code comes from the backend's record for this phone, so the confirm succeeds.
        // Afterwards the deferred result is true, the dialog is closed, bound_dev-1 is set and
        // pending_token is removed.
        opened.code.setText(backend.smsCode(phone))
        opened.confirm.performClick()
        waitFor { opened.result.isCompleted }

        assertTrue(opened.result.getCompleted())
        assertFalse(opened.dialog.isShowing)
        assertTrue(prefs.getBoolean("bound_dev-1", false))
        assertFalse(prefs.contains("pending_token"))
    }

    @Test
    fun wrongCodeAndResendLimitKeepTheDialogAndTheChallenge() {
        val opened = openAndSendCode("dev-2")
        val smsCode = backend.smsCode(phone)!!
        val token = prefs.getString("pending_token", null)
        // Picks a six-digit code that is certain to differ from the one the backend issued.
        opened.code.setText(if (smsCode == "000000") "111111" else "000000")
        opened.confirm.performClick()
        // Confirm is disabled while the check runs. After the error it is enabled again with its
        // original label, so the user can retry in the same dialog.
        assertFalse(opened.confirm.isEnabled)
        waitFor { opened.feedback.text.toString() == "验证码错误" }
        assertTrue(opened.dialog.isShowing)
        assertTrue(opened.confirm.isEnabled)
        assertEquals("验证并继续", opened.confirm.text.toString())

        // After the countdown the code is asked again; the server answers 1003.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        // Idling 61 simulated seconds lets the 60-second countdown run out and re-enables send.
        assertTrue(opened.send.isEnabled)
        backend.failNextSms(1003, "发送过于频繁", 30)
        opened.send.performClick()
        waitFor { opened.feedback.text.toString() == "上一条验证码仍可使用，请等待30秒后再获取" }
        // The refused resend keeps the stored challenge token, and the old code still works
        // afterwards. The server's 30-second wait replaces the countdown and is stored as an
        // absolute time in pending_resend_at; the check allows 25 to 30 seconds because test time
        // has elapsed since it was stored.
        assertEquals(token, prefs.getString("pending_token", null))
        assertEquals("30秒后重新获取", opened.send.text.toString())
        assertFalse(opened.send.isEnabled)
        val resendIn = prefs.getLong("pending_resend_at", 0L) - System.currentTimeMillis()
        assertTrue(resendIn in 25_000L..30_000L)

        opened.code.setText(smsCode)
        opened.confirm.performClick()
        waitFor { opened.result.isCompleted }
        assertTrue(opened.result.getCompleted())
    }

    @Test
    fun refreshStoresTheServerStatusAndDropsAStaleOne() {
        val context = RuntimeEnvironment.getApplication()
        // refresh works in the background, so its write is awaited. A direct refreshStatus call
        // with 0L then keeps the stored true even though the backend now reports false. Only the
        // next refresh clears it, and it removes the key rather than storing false.
        backend.setCertified("dev-3", true)
        IdentityBindingClient.refresh(context, "dev-3")
        waitFor { prefs.getBoolean("bound_dev-3", false) }

        backend.setCertified("dev-3", false)
        runBlocking { IdentityBindingClient.refreshStatus(context, "dev-3", 0L) }
        assertTrue(prefs.getBoolean("bound_dev-3", false))

        IdentityBindingClient.refresh(context, "dev-3")
        waitFor { !prefs.contains("bound_dev-3") }
    }
}
