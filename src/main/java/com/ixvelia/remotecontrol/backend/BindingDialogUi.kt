package com.ixvelia.remotecontrol.backend

import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal object BindingDialogUi {
    fun startResendCountdown(
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        sendButton: Button,
        sendBlocked: Ref.BooleanRef,
        blockedPhone: Ref.ObjectRef<String?>,
        resendAvailableAtMillis: Ref.LongRef,
        challengeToken: Ref.ObjectRef<String?>,
        seconds: Long
    ): Unit = TODO()

    fun showFeedback(feedbackText: TextView, message: String, isError: Boolean): Unit = TODO()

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
    ): Unit = TODO()

    fun completeAndClose(
        completed: Ref.BooleanRef,
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        activity: AppCompatActivity,
        dialog: Ref.ObjectRef<AlertDialog?>,
        continuation: CancellableContinuation<Boolean>,
        result: Boolean
    ): Unit = TODO()
}
