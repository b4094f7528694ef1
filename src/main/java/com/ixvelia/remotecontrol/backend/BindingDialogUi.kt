/*
 * Holds the binding dialog's mutable state in Ref cells owned by the caller. These helpers and the
 * caller's own listeners therefore read and change the same timer, block flag, blocked phone,
 * resend deadline and challenge token. At most one CountDownTimer lives in resendTimer, because
 * each helper that touches it cancels the old one first. completeAndClose is the exit that stops
 * the timer and resumes the suspended caller.
 */
package com.ixvelia.remotecontrol.backend

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/** The binding dialog's send button, feedback text and closing, shared by IdentityBindingClient. */
internal object BindingDialogUi {
    private val ERROR_COLOR = Color.parseColor("#D32F2F")
    private val NORMAL_COLOR = Color.parseColor("#616161")

    /**
     * Disables the send button until resendAvailableAtMillis (at most seconds from now), showing
     * the seconds left, then enables it again unless sending is blocked meanwhile.
     */
    fun startResendCountdown(
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        sendButton: Button,
        sendBlocked: Ref.BooleanRef,
        blockedPhone: Ref.ObjectRef<String?>,
        resendAvailableAtMillis: Ref.LongRef,
        challengeToken: Ref.ObjectRef<String?>,
        seconds: Long
    ) {
        resendTimer.element?.cancel()
        resendTimer.element = null
        // Example: a deadline 45 000 ms away with seconds = 60 gives 45 000, while a deadline 90
        // 000 ms away is capped at 60 000. A past or zero deadline skips the countdown.
        val remaining = (resendAvailableAtMillis.element - System.currentTimeMillis())
            .coerceAtMost(seconds * 1000L)
        if (remaining <= 0L) {
            enableSending(sendButton, challengeToken)
            return
        }
        sendButton.isEnabled = false
        // Rounds up so that the label never shows 0 while time remains: 44 001 ms reads as 45秒.
        sendButton.text = "${(remaining + 999L) / 1000L}秒后重新获取"
        resendTimer.element = object : CountDownTimer(remaining, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                sendButton.text = "${(millisUntilFinished + 999L) / 1000L}秒后重新获取"
            }

            override fun onFinish() {
                resendTimer.element = null
                resendAvailableAtMillis.element = 0L
                // A block set while the countdown runs keeps the button disabled.
                if (!sendBlocked.element) {
                    enableSending(sendButton, challengeToken)
                }
            }
        }.start()
    }

    fun showFeedback(feedbackText: TextView, message: String, isError: Boolean) {
        feedbackText.text = message
        feedbackText.setTextColor(if (isError) ERROR_COLOR else NORMAL_COLOR)
    }

    /**
     * Blocks sending for the phone now entered, with buttonText on the button, for
     * retryAfterSeconds or, without it, until the phone number changes.
     */
    fun blockSending(
        resendAvailableAtMillis: Ref.LongRef,
        sendBlocked: Ref.BooleanRef,
        blockedPhone: Ref.ObjectRef<String?>,
        phoneInput: EditText,
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        sendButton: Button,
        feedbackText: TextView,
        challengeToken: Ref.ObjectRef<String?>,
        message: String,
        buttonText: String,
        retryAfterSeconds: Long?
    ) {
        resendTimer.element?.cancel()
        resendTimer.element = null
        sendBlocked.element = true
        blockedPhone.element = phoneInput.text.toString().trim()
        sendButton.isEnabled = false
        sendButton.text = buttonText
        showFeedback(feedbackText, message, true)
        // Without a retry time, no timer starts and the deadline is cleared, so only the caller
        // can lift this block.
        if (retryAfterSeconds == null) {
            resendAvailableAtMillis.element = 0L
            return
        }
        resendAvailableAtMillis.element = System.currentTimeMillis() + retryAfterSeconds * 1000L
        resendTimer.element = object : CountDownTimer(retryAfterSeconds * 1000L, 1000L) {
            // No per-second text here: the button keeps buttonText until the block lifts.
            override fun onTick(millisUntilFinished: Long) = Unit

            override fun onFinish() {
                resendTimer.element = null
                resendAvailableAtMillis.element = 0L
                // When the timed block is over, the flag and the stored phone are cleared before
                // sending is re-enabled.
                sendBlocked.element = false
                blockedPhone.element = null
                enableSending(sendButton, challengeToken)
            }
        }.start()
    }

    /** Closes the dialog once and resumes the waiting caller with result. */
    fun completeAndClose(
        completed: Ref.BooleanRef,
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        activity: AppCompatActivity,
        dialog: Ref.ObjectRef<AlertDialog?>,
        continuation: CancellableContinuation<Boolean>,
        result: Boolean
    ) {
        // Later calls return at once, so the dialog is dismissed and the continuation resumed no
        // more than once per flag.
        if (completed.element) return
        completed.element = true
        resendTimer.element?.cancel()
        resendTimer.element = null
        // Dismissing the dialog of a destroyed activity is skipped.
        if (!activity.isDestroyed) dialog.element?.dismiss()
        if (continuation.isActive) continuation.resume(result)
    }

    private fun enableSending(sendButton: Button, challengeToken: Ref.ObjectRef<String?>) {
        sendButton.isEnabled = true
        // Once a challenge token exists, the label offers a resend instead of a first request.
        sendButton.text = if (challengeToken.element != null) "重新获取" else "获取验证码"
    }
}
