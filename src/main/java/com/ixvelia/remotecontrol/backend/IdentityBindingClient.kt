/*
 * Runs a phone-number SMS verification that binds a device identity, and keeps its results in one
 * private preferences file. The dialog's send button calls requestCode, which gets a challenge
 * token from sendSms and saves it as the single pending challenge. The confirm button passes the
 * phone, the code and that token through verifyAndBind to bind, and a certified reply stores the
 * device's bound flag. Both network calls go through execute on the IO dispatcher, which turns an
 * HTTP failure or a nonzero body code into ApiFailure. refresh reloads the status in the
 * background, and a revision counter under lock lets a refresh write its result only if no newer
 * refresh has started.
 */
package com.ixvelia.remotecontrol.backend

import android.content.Context
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.widget.doAfterTextChanged
import com.ixvelia.remote.official.R
import http.HttpExecutor
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import network.RuntimeConfigEndpoints
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * All state lives in this singleton, so the pending challenge, the revision counter and the
 * coroutine scope are shared by every dialog and every refresh.
 */
object IdentityBindingClient {

    /**
     * Every key below lives in this one preferences file, opened with MODE_PRIVATE each time it is
     * used.
     */
    private const val IDENTITY_PREFS = "identity_binding"
    /**
     * The five pending keys form a single slot, so only one challenge is kept at a time; it
     * belongs to the device id stored under this key, and a send for another device overwrites it.
     */
    private const val KEY_PENDING_DEVICE_ID = "pending_device"
    private const val KEY_PENDING_PHONE = "pending_phone"
    private const val KEY_PENDING_TOKEN = "pending_token"
    private const val KEY_PENDING_EXPIRES_AT = "pending_expires_at"
    private const val KEY_PENDING_RESEND_AT = "pending_resend_at"
    /**
     * Bound keys are a prefix plus the device id, e.g. device "d1" uses "bound_d1" and
     * "bound_verified_at_d1", so each device keeps its own flag.
     */
    private const val KEY_BOUND_PREFIX = "bound_"
    private const val KEY_BOUND_AT_PREFIX = "bound_verified_at_"
    /**
     * Cooldown between sends when the server gives no wait; 60 s becomes 60000 ms when added to
     * the current time.
     */
    private const val RESEND_SECONDS = 60L

    /**
     * Built on first use and shared by every request; connect, read and write each give up after
     * 10 seconds.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * code is the body's "code" field, or -1 when it is missing, so an HTTP failure whose body
     * says code 0 arrives here with code 0; retryAfterSeconds is null unless the server sent a
     * positive wait.
     */
    private class ApiFailure(
        val code: Int,
        message: String,
        val retryAfterSeconds: Long?
    ) : RuntimeException(message)

    /**
     * Both times are epoch milliseconds, as saved by requestCode.
     */
    private data class PendingCode(
        val deviceId: String,
        val phone: String,
        val challengeToken: String,
        val expiresAt: Long,
        val resendAvailableAt: Long
    )

    /**
     * Blocks on the network inside the IO dispatcher, so callers on the main scope can simply
     * suspend here. A body that is not a JSON object becomes an IOException, and a reply with a
     * failed HTTP status or a code other than 0 becomes ApiFailure carrying the server's message
     * or a default one.
     */
    private suspend fun execute(request: Request): JSONObject = withContext(Dispatchers.IO) {
        HttpExecutor.execute(client, request).use { response ->
            val body = response.body?.string()
            // A null body is parsed as an empty string, which fails and takes the same
            // format-error path.
            val json = runCatching { JSONObject(body ?: "") }
                .getOrElse { throw IOException("服务器返回格式错误") }
            val code = json.optInt("code", -1)
            if (!response.isSuccessful || code != 0) {
                val data = json.optJSONObject("data")
                val message = json.optString("message").ifBlank { "身份核验失败" }
                // 仅在服务端给出正数等待时间时携带
                val retryAfter = data?.optLong("retryAfterSeconds")?.takeIf { it > 0L }
                throw ApiFailure(code, message, retryAfter)
            }
            json
        }
    }

    /**
     * Returns the saved challenge only if it belongs to deviceId, has not expired and has both a
     * phone and a token. An expired or incomplete slot of this device is erased on the way, while
     * a slot of another device is left as it is.
     */
    private fun loadPending(
        context: Context,
        deviceId: String
    ): PendingCode? {
        val preferences = context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE)
        val pendingDeviceId = preferences.getString(KEY_PENDING_DEVICE_ID, null)
        if (pendingDeviceId != deviceId) return null

        // A missing expiry reads as 0, which is always in the past, so such a slot counts as
        // expired.
        val expiresAt = preferences.getLong(KEY_PENDING_EXPIRES_AT, 0L)
        if (expiresAt <= System.currentTimeMillis()) {
            clearPending(context, deviceId)
            return null
        }

        val phone = preferences.getString(KEY_PENDING_PHONE, null)
        val token = preferences.getString(KEY_PENDING_TOKEN, null)
        if (phone.isNullOrBlank() || token.isNullOrBlank()) {
            clearPending(context, deviceId)
            return null
        }

        // Without a saved resend time, the expiry stands in for it.
        return PendingCode(
            deviceId = deviceId,
            phone = phone,
            challengeToken = token,
            expiresAt = expiresAt,
            resendAvailableAt = preferences.getLong(KEY_PENDING_RESEND_AT, expiresAt)
        )
    }

    /**
     * With no deviceId the slot is cleared unconditionally; with one, only when the slot is that
     * device's, so finishing one device never erases another device's pending code.
     */
    private fun clearPending(context: Context, deviceId: String? = null) {
        val preferences = context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE)
        preferences.edit {
            // Reads the stored owner from the preferences, since removals queued in the editor
            // take effect only once the edit block is applied.
            val pendingDeviceId = preferences.getString(KEY_PENDING_DEVICE_ID, null)
            if (deviceId == null || pendingDeviceId == deviceId) {
                remove(KEY_PENDING_DEVICE_ID)
                remove(KEY_PENDING_PHONE)
                remove(KEY_PENDING_TOKEN)
                remove(KEY_PENDING_EXPIRES_AT)
                remove(KEY_PENDING_RESEND_AT)
            }
        }
    }

    /**
     * Launched by refresh. The status is written only while requestedRevision still equals
     * currentRevision, checked and written under lock, so a reply from a refresh that a newer one
     * replaced is discarded. Errors, including an unset server address, are swallowed and the
     * stored flags stay.
     */
    suspend fun refreshStatus(
        appContext: Context,
        deviceId: String,
        requestedRevision: Long
    ) {
        try {
            val status = fetchStatus(deviceId)
            val applied = synchronized(lock) {
                if (requestedRevision == currentRevision) {
                    storeStatus(appContext, deviceId, status)
                    true
                } else {
                    false
                }
            }
            // Applied results are also written here, outside the lock: a certified status sets the
            // flag with a fresh timestamp, and any other status removes both keys.
            if (applied) {
                if (status.certified) {
                    appContext.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE).edit {
                        putBoolean(KEY_BOUND_PREFIX + deviceId, true)
                        putLong(KEY_BOUND_AT_PREFIX + deviceId, System.currentTimeMillis())
                    }
                } else {
                    appContext.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE).edit {
                        remove(KEY_BOUND_PREFIX + deviceId)
                        remove(KEY_BOUND_AT_PREFIX + deviceId)
                    }
                }
            }
        } catch (_: Exception) {
            // 刷新失败时忽略，保留已有状态
        } finally {
            // Clears the job reference whether the fetch succeeded, failed or was discarded.
            synchronized(lock) {
                refreshJob = null
            }
        }
    }

    /**
     * Runs on the main scope after the send button has been disabled. The Ref arguments are the
     * dialog's shared state, which is read and changed both here and by the dialog's listeners.
     */
    private suspend fun requestCode(
        phone: String,
        deviceId: String,
        activity: AppCompatActivity,
        phoneInput: EditText,
        codeInput: EditText,
        sendButton: Button,
        feedbackText: TextView,
        challengeToken: Ref.ObjectRef<String?>,
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        sendBlocked: Ref.BooleanRef,
        resendAvailableAtMillis: Ref.LongRef,
        completed: Ref.BooleanRef,
        challengePhone: Ref.ObjectRef<String?>,
        blockedPhone: Ref.ObjectRef<String?>
    ) {
        try {
            val challenge = sendSms(phone, deviceId)
            // A dialog closed during the request must not have its views or shared state changed.
            if (completed.element) return

            challengeToken.element = challenge.challengeToken
            challengePhone.element = phone
            codeInput.text?.clear()
            // Example: an expiresInSeconds of 300 saves an expiry 300000 ms after now, while the
            // next send is allowed 60000 ms after now.
            val now = System.currentTimeMillis()
            val nextResendAt = now + RESEND_SECONDS * 1000L
            resendAvailableAtMillis.element = nextResendAt
            val expiresAt = now + challenge.expiresInSeconds * 1000L
            // Saving the challenge lets a reopened dialog for the same device restore it through
            // loadPending.
            activity.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE).edit {
                putString(KEY_PENDING_DEVICE_ID, deviceId)
                putString(KEY_PENDING_PHONE, phone)
                putString(KEY_PENDING_TOKEN, challenge.challengeToken)
                putLong(KEY_PENDING_EXPIRES_AT, expiresAt)
                putLong(KEY_PENDING_RESEND_AT, nextResendAt)
            }
            BindingDialogUi.startResendCountdown(
                resendTimer,
                sendButton,
                sendBlocked,
                blockedPhone,
                resendAvailableAtMillis,
                challengeToken,
                RESEND_SECONDS
            )
            BindingDialogUi.showFeedback(feedbackText, "验证码已发送，请查收短信", false)
            // Lifts any earlier block, since this send went through.
            sendBlocked.element = false
            blockedPhone.element = null
        } catch (e: Exception) {
            // As on success, a dialog closed while sendSms was suspended is left alone.
            if (completed.element) return
            // Stops the running countdown before the failure code decides what the button shows
            // next.
            resendTimer.element?.cancel()
            val apiFailure = e as? ApiFailure
            // 1003: the server asks the user to wait, using its retryAfterSeconds, or 60 when it
            // sends none.
            if (apiFailure?.code == 1003) {
                val retryAfter = apiFailure.retryAfterSeconds ?: RESEND_SECONDS
                val pending = loadPending(activity, deviceId)
                // A saved challenge for this device is put back into the dialog and rewritten with
                // the new resend time but its original expiry, so the earlier code can still be
                // entered.
                if (pending != null) {
                    challengeToken.element = pending.challengeToken
                    challengePhone.element = pending.phone
                    resendAvailableAtMillis.element = System.currentTimeMillis() + retryAfter * 1000L
                    activity.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE).edit {
                        putString(KEY_PENDING_DEVICE_ID, pending.deviceId)
                        putString(KEY_PENDING_PHONE, pending.phone)
                        putString(KEY_PENDING_TOKEN, pending.challengeToken)
                        putLong(KEY_PENDING_EXPIRES_AT, pending.expiresAt)
                        putLong(KEY_PENDING_RESEND_AT, resendAvailableAtMillis.element)
                    }
                    BindingDialogUi.showFeedback(
                        feedbackText,
                        "上一条验证码仍可使用，请等待${retryAfter}秒后再获取",
                        true
                    )
                } else {
                    // Without a saved challenge the token is dropped, so a verify attempt asks for
                    // a new code first.
                    challengeToken.element = null
                    resendAvailableAtMillis.element = System.currentTimeMillis() + retryAfter * 1000L
                    codeInput.text?.clear()
                    BindingDialogUi.showFeedback(
                        feedbackText,
                        "请等待倒计时结束后重新获取验证码",
                        true
                    )
                }
                // Both branches restart the countdown from retryAfter; e.g. a wait of 30 s sets
                // the resend time 30000 ms ahead.
                BindingDialogUi.startResendCountdown(
                    resendTimer,
                    sendButton,
                    sendBlocked,
                    blockedPhone,
                    resendAvailableAtMillis,
                    challengeToken,
                    retryAfter
                )
            } else if (apiFailure?.code == 1004) {
                // 1004: sending is blocked with the server's wait, which may be null, and a label
                // saying sending is unavailable for now.
                BindingDialogUi.blockSending(
                    resendAvailableAtMillis,
                    sendBlocked,
                    blockedPhone,
                    phoneInput,
                    resendTimer,
                    sendButton,
                    feedbackText,
                    challengeToken,
                    e.message ?: "短信发送受限，请稍后再试",
                    "暂不可获取",
                    apiFailure.retryAfterSeconds
                )
            } else if (apiFailure?.code == 1002) {
                // 1002: the button is only re-enabled and a message shown; the resend time is left
                // unchanged.
                sendButton.isEnabled = true
                sendButton.text = "获取验证码"
                BindingDialogUi.showFeedback(
                    feedbackText,
                    "验证码发送受限，请稍后再试",
                    true
                )
            } else if (apiFailure?.code == 1005) {
                // 1005: the daily-quota block, passed with no wait time.
                BindingDialogUi.blockSending(
                    resendAvailableAtMillis,
                    sendBlocked,
                    blockedPhone,
                    phoneInput,
                    resendTimer,
                    sendButton,
                    feedbackText,
                    challengeToken,
                    e.message ?: "今日短信发送额度已用完，请24小时后再试",
                    "今日不可获取",
                    null
                )
            } else if (apiFailure?.code == 1006) {
                // 1006: the button is re-enabled and the resend time reset to 0, with the server's
                // message shown.
                sendButton.isEnabled = true
                sendButton.text = "获取验证码"
                resendAvailableAtMillis.element = 0L
                BindingDialogUi.showFeedback(
                    feedbackText,
                    e.message ?: "短信发送失败，请检查手机号后重试",
                    true
                )
            } else if (apiFailure?.code == 9999 &&
                e.message.orEmpty().contains("今日短信发送额度已用完")
            ) {
                // Code 9999 is treated like 1005 only when its message contains the daily-quota
                // text; any other 9999 falls through to the last branch.
                BindingDialogUi.blockSending(
                    resendAvailableAtMillis,
                    sendBlocked,
                    blockedPhone,
                    phoneInput,
                    resendTimer,
                    sendButton,
                    feedbackText,
                    challengeToken,
                    e.message ?: "今日短信发送额度已用完，请24小时后再试",
                    "今日不可获取",
                    null
                )
            } else {
                // Everything else, including IO errors, timeouts, an unset server address and a
                // reply missing sendSms's data fields, re-enables the button and shows the
                // exception's message.
                sendButton.isEnabled = true
                sendButton.text = "获取验证码"
                resendAvailableAtMillis.element = 0L
                BindingDialogUi.showFeedback(
                    feedbackText,
                    e.message ?: "验证码发送失败",
                    true
                )
            }
        }
    }

    /**
     * Runs on the main scope once the confirm button has been disabled and bindInFlight set. A
     * certified reply clears this device's pending challenge, stores the bound flag and finishes
     * the dialog with true; any other reply or error re-enables the confirm button so the user can
     * try again.
     */
    private suspend fun verifyAndBind(
        phone: String,
        deviceId: String,
        code: String,
        token: String,
        activity: AppCompatActivity,
        dialog: Ref.ObjectRef<AlertDialog?>,
        feedbackText: TextView,
        resendTimer: Ref.ObjectRef<CountDownTimer?>,
        bindInFlight: Ref.BooleanRef,
        completed: Ref.BooleanRef,
        continuation: CancellableContinuation<Boolean>
    ) {
        try {
            val status = bind(
                phone = phone,
                deviceId = deviceId,
                code = code,
                challengeToken = token
            )
            // Nothing is touched if the dialog already finished while bind was suspended.
            if (completed.element) return

            if (status.certified) {
                clearPending(activity, deviceId)
                // Takes the same lock as refreshStatus, so this write cannot interleave with a
                // refresh applying its result.
                synchronized(lock) {
                    storeStatus(activity, deviceId, status)
                }
                BindingDialogUi.completeAndClose(
                    completed,
                    resendTimer,
                    activity,
                    dialog,
                    continuation,
                    true
                )
            } else {
                resetSubmitting(bindInFlight, dialog)
                BindingDialogUi.showFeedback(feedbackText, "身份绑定未完成，请重试", true)
            }
        } catch (e: Exception) {
            if (completed.element) return

            resetSubmitting(bindInFlight, dialog)
            BindingDialogUi.showFeedback(
                feedbackText,
                e.message ?: "验证码校验失败",
                true
            )
        }
    }

    /**
     * Undoes the in-flight state set by the confirm click, so another attempt can be made.
     */
    private fun resetSubmitting(
        bindInFlight: Ref.BooleanRef,
        dialog: Ref.ObjectRef<AlertDialog?>
    ) {
        bindInFlight.element = false
        dialog.element?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
        dialog.element?.getButton(AlertDialog.BUTTON_POSITIVE)?.text = "验证并继续"
    }

    /**
     * Guards currentRevision, refreshJob and the status writes that must not interleave.
     */
    private val lock = Any()
    /**
     * Raised by each refresh call; a refresh whose number no longer matches it discards its reply.
     */
    private var currentRevision = 0L
    private var refreshJob: Job? = null
    /**
     * Runs every launched coroutine on the main thread so it can touch views; the SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Content type sent with every POST body.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * certified is true only when the reply's data object holds certified set to true.
     */
    private data class BindingStatus(val certified: Boolean)

    /**
     * requestCode converts expiresInSeconds into an epoch-millisecond expiry.
     */
    private data class SmsChallenge(val challengeToken: String, val expiresInSeconds: Long)

    /**
     * Shows the binding dialog for deviceId and suspends until the device is bound (true) or the
     * dialog is closed (false). Call on the main thread.
     */
    suspend fun showBindingDialog(activity: AppCompatActivity, deviceId: String): Boolean =
        suspendCancellableCoroutine { continuation ->
            val view = activity.layoutInflater.inflate(R.layout.dialog_identity_binding, null)
            val phoneInput = view.findViewById<EditText>(R.id.etBindingPhone)
            val codeInput = view.findViewById<EditText>(R.id.etBindingCode)
            val sendButton = view.findViewById<Button>(R.id.btnBindingSendCode)
            val feedbackText = view.findViewById<TextView>(R.id.tvBindingFeedback)
            // Ref holders give the listeners and the launched coroutines one mutable state per
            // dialog, shared by reference.
            val dialog = Ref.ObjectRef<AlertDialog?>()
            val challengeToken = Ref.ObjectRef<String?>()
            val challengePhone = Ref.ObjectRef<String?>()
            val blockedPhone = Ref.ObjectRef<String?>()
            val resendTimer = Ref.ObjectRef<CountDownTimer?>()
            val sendBlocked = Ref.BooleanRef()
            val bindInFlight = Ref.BooleanRef()
            val completed = Ref.BooleanRef()
            val resendAvailableAtMillis = Ref.LongRef()

            // A still-valid challenge for this device refills the phone and token, so the user can
            // enter a code that was sent before the dialog was reopened.
            loadPending(activity, deviceId)?.let { pending ->
                phoneInput.setText(pending.phone)
                challengeToken.element = pending.challengeToken
                challengePhone.element = pending.phone
                resendAvailableAtMillis.element = pending.resendAvailableAt
                BindingDialogUi.showFeedback(feedbackText, "验证码已发送，请输入收到的验证码", false)
            }
            // With no saved challenge, resendAvailableAtMillis is still 0 when the countdown
            // starts.
            BindingDialogUi.startResendCountdown(
                resendTimer, sendButton, sendBlocked, blockedPhone, resendAvailableAtMillis,
                challengeToken, RESEND_SECONDS
            )
            // Changing the phone away from the blocked number lifts the block and re-enables
            // sending; typing the blocked number back does not restore it.
            phoneInput.doAfterTextChanged { text ->
                // A block applies to one phone number only.
                if (sendBlocked.element && text.toString().trim() != blockedPhone.element) {
                    resendTimer.element?.cancel()
                    sendBlocked.element = false
                    blockedPhone.element = null
                    resendAvailableAtMillis.element = 0L
                    sendButton.isEnabled = true
                    sendButton.text = "获取验证码"
                }
            }
            // Disabling the button before launching stops a second send while one is in flight;
            // requestCode re-enables it directly on 1002, 1006 and unmatched failures.
            sendButton.setOnClickListener {
                val phone = phoneInput.text.toString().trim()
                if (phone.isEmpty()) {
                    BindingDialogUi.showFeedback(feedbackText, "请输入手机号", true)
                    return@setOnClickListener
                }
                sendButton.isEnabled = false
                sendButton.text = "发送中…"
                scope.launch {
                    requestCode(
                        phone, deviceId, activity, phoneInput, codeInput, sendButton, feedbackText,
                        challengeToken, resendTimer, sendBlocked, resendAvailableAtMillis, completed,
                        challengePhone, blockedPhone
                    )
                }
            }

            // The positive button gets a null listener here and its real one in the show listener;
            // the negative button dismisses by default.
            val alertDialog = AlertDialog.Builder(activity)
                .setTitle("身份核验")
                .setView(view)
                .setPositiveButton("验证并继续", null)
                .setNegativeButton("取消", null)
                .create()
            dialog.element = alertDialog
            // Touches outside do not close the dialog, though the back key still cancels it.
            alertDialog.setCanceledOnTouchOutside(false)
            // Cancel, back and a dismiss caused by coroutine cancellation all end here, and
            // completeAndClose is asked to finish with false.
            alertDialog.setOnDismissListener {
                BindingDialogUi.completeAndClose(
                    completed, resendTimer, activity, dialog, continuation, false
                )
            }
            alertDialog.setOnShowListener {
                // The listener is set here so a click does not dismiss the dialog.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                    if (bindInFlight.element) return@setOnClickListener
                    val phone = phoneInput.text.toString().trim()
                    val code = codeInput.text.toString().trim()
                    val token = challengeToken.element
                    // Verifying needs a token and the same phone the code was sent to; e.g.
                    // editing the phone after sending shows the get-code-first message.
                    if (token == null || phone != challengePhone.element) {
                        BindingDialogUi.showFeedback(feedbackText, "请先获取验证码", true)
                        return@setOnClickListener
                    }
                    if (code.isEmpty()) {
                        BindingDialogUi.showFeedback(feedbackText, "请输入验证码", true)
                        return@setOnClickListener
                    }
                    // Set before launch so further clicks return early until resetSubmitting runs
                    // or the dialog completes.
                    bindInFlight.element = true
                    button.isEnabled = false
                    (button as Button).text = "验证中…"
                    scope.launch {
                        verifyAndBind(
                            phone, deviceId, code, token, activity, dialog, feedbackText,
                            resendTimer, bindInFlight, completed, continuation
                        )
                    }
                }
            }
            // Cancelling the caller dismisses the dialog on the UI thread, which then runs the
            // dismiss listener above.
            continuation.invokeOnCancellation { activity.runOnUiThread { alertDialog.dismiss() } }
            alertDialog.show()
        }

    /** Fetches the device's status again; a reply to an older refresh is dropped. */
    fun refresh(context: Context, deviceId: String) {
        // The coroutine keeps only the application context, so the calling activity is not held
        // while the request runs.
        val appContext = context.applicationContext
        synchronized(lock) {
            // Example: two quick calls get revisions 1 and 2; when the first reply arrives
            // currentRevision is already 2, so only the second may write.
            val revision = ++currentRevision
            refreshJob = scope.launch { refreshStatus(appContext, deviceId, revision) }
        }
    }

    /**
     * Throws IOException when no API base is configured; otherwise the path is appended as it is,
     * e.g. "/identity/sms".
     */
    private fun endpoint(path: String): String =
        (RuntimeConfigEndpoints.apiBase() ?: throw IOException("服务器地址未配置")) + path

    private fun post(path: String, body: JSONObject): Request =
        Request.Builder().url(endpoint(path)).post(body.toString().toRequestBody(JSON)).build()

    /**
     * deviceId is added as an encoded query parameter. A reply without data or certified counts as
     * not certified, which makes refreshStatus remove the bound flag.
     */
    private suspend fun fetchStatus(deviceId: String): BindingStatus {
        val url = endpoint("/identity/status").toHttpUrl().newBuilder()
            .addQueryParameter("deviceId", deviceId)
            .build()
        val json = execute(Request.Builder().url(url).get().build())
        return BindingStatus(json.optJSONObject("data")?.optBoolean("certified") == true)
    }

    /** The bound flag and the time it was confirmed; a status that is not certified removes both. */
    private fun storeStatus(context: Context, deviceId: String, status: BindingStatus) {
        // Each caller in this object holds lock around this call; the timestamp is the local clock
        // at the time of writing.
        context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE).edit {
            if (status.certified) {
                putBoolean(KEY_BOUND_PREFIX + deviceId, true)
                putLong(KEY_BOUND_AT_PREFIX + deviceId, System.currentTimeMillis())
            } else {
                remove(KEY_BOUND_PREFIX + deviceId)
                remove(KEY_BOUND_AT_PREFIX + deviceId)
            }
        }
    }

    /**
     * Unlike the status calls, a missing data, challengeToken or expiresInSeconds throws
     * JSONException here, which requestCode handles as a generic send failure.
     */
    private suspend fun sendSms(phone: String, deviceId: String): SmsChallenge {
        val json = execute(
            post("/identity/sms", JSONObject().put("phone", phone).put("deviceId", deviceId))
        )
        val data = json.getJSONObject("data")
        return SmsChallenge(data.getString("challengeToken"), data.getLong("expiresInSeconds"))
    }

    /**
     * The challenge token ties the code to the challenge from sendSms; only certified set to true
     * in data counts as bound.
     */
    private suspend fun bind(
        phone: String,
        deviceId: String,
        code: String,
        challengeToken: String
    ): BindingStatus {
        val body = JSONObject()
            .put("phone", phone)
            .put("deviceId", deviceId)
            .put("code", code)
            .put("challengeToken", challengeToken)
        val json = execute(post("/identity/bind", body))
        return BindingStatus(json.optJSONObject("data")?.optBoolean("certified") == true)
    }
}
