package io.dalnero.zap

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.dalnero.zap.core.Recipient
import io.dalnero.zap.core.SendOutcome
import io.dalnero.zap.core.WhatsAppLink

/**
 * Posts a message or photo into a WhatsApp conversation: through the live notification
 * reply when there is one, otherwise by opening the chat for the send helper.
 */
object ZapSender {

    /** How long the helper stays armed when the device is not locked. */
    private const val SEND_WINDOW_MS = 20_000L

    /** How long the helper stays armed while waiting for the device to be unlocked. */
    private const val UNLOCK_WINDOW_MS = 120_000L

    // Expires pending sends on the main thread.
    private val main = Handler(Looper.getMainLooper())

    /**
     * [onDone] receives every outcome. The first outcome in [ON_ITS_WAY] is recorded in the
     * inbox once, under the conversation key or, lacking one, the recipient's digits.
     *
     * [SendOutcome.NOT_INSTALLED] and [SendOutcome.FAILED] say nothing was sent, so nothing
     * is logged.
     */
    fun deliver(
        context: Context,
        recipient: Recipient,
        text: String,
        photo: String? = null,
        onDone: (SendOutcome) -> Unit,
    ) {
        // Null when the conversation has no notification key; the photo and link paths then rely
        // on digits alone.
        val key = recipient.conversationKey
        // The outcome callback can fire more than once for one send (for example
        // WAITING_FOR_UNLOCK, then a later result from the armed helper), so this flag keeps the
        // inbox to one entry.
        var recorded = false

        fun record(outcome: SendOutcome, body: String?) {
            if (!recorded && outcome in ON_ITS_WAY) {
                recorded = true
                ZapInbox.recordSent(context, key ?: recipient.digits, body, recipient.name, recipient.digits)
            }
        }

        if (photo != null) {
            // Without digits there is no chat to attach the photo to.
            val digits = recipient.digits ?: run {
                onDone(SendOutcome.FAILED)
                return
            }
            sendPhoto(context, digits, photo, text, { outcome ->
                val body = text.ifBlank { "📷 Foto" }
                record(outcome, if (text.isBlank()) body else "📷 $body")
                onDone(outcome)
            }, recipient.name)
            return
        }

        // Reply through the live notification when the conversation has one.
        if (key != null && ZapInbox.replyLive(context, key, text)) {
            onDone(SendOutcome.SENT)
            return
        }

        val digits = recipient.digits ?: run {
            onDone(SendOutcome.FAILED)
            return
        }
        send(context, digits, text) { outcome ->
            record(outcome, text)
            onDone(outcome)
        }
    }

    fun whatsAppPackage(context: Context): String? {
        // The regular app is checked before the business one, so the regular one wins when both
        // are installed.
        return listOf("com.whatsapp", "com.whatsapp.w4b")
            .firstOrNull { packageName ->
                runCatching { context.packageManager.getPackageInfo(packageName, 0) }.isSuccess
            }
    }

    /**
     * Whether this app may start an activity from the background, which follows from the
     * overlay permission. Read live, so turning the overlay off is seen at once.
     */
    fun canStartFromBackground(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Opens [digits] in WhatsApp with [text] filled in, satisfying any lock. */
    fun send(context: Context, digits: String, text: String, onDone: (SendOutcome) -> Unit) {
        val packageName = whatsAppPackage(context) ?: run {
            onDone(SendOutcome.NOT_INSTALLED)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(WhatsAppLink.appUri(digits, text)))
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        open(context, packageName, intent, text, photo = false, onDone, name = null)
    }

    /** Opens [digits]' chat with [photo] attached, satisfying any lock. */
    fun sendPhoto(
        context: Context,
        digits: String,
        photo: String,
        caption: String,
        onDone: (SendOutcome) -> Unit,
        name: String? = null,
    ) {
        val packageName = whatsAppPackage(context) ?: run {
            onDone(SendOutcome.NOT_INSTALLED)
            return
        }

        val uri = ZapGallery.shareable(context, photo) ?: run {
            onDone(SendOutcome.FAILED)
            return
        }

        val intent = Intent(Intent.ACTION_SEND)
            .setType(ZapGallery.mimeType(photo))
            .setPackage(packageName)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra("jid", "$digits@s.whatsapp.net")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The caption goes in only when there is one.
        if (caption.isNotBlank()) intent.putExtra(Intent.EXTRA_TEXT, caption)

        // Grants read on the uri to the package directly, in addition to the grant flag carried by
        // the intent.
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        open(context, packageName, intent, caption, photo = true, onDone, name)
    }

    private fun open(
        context: Context,
        packageName: String,
        intent: Intent,
        text: String,
        photo: Boolean,
        onDone: (SendOutcome) -> Unit,
        name: String?,
    ) {
        // A trusted device is never treated as locked, whatever the keyguard reports.
        val trusted = ZapUnlockActivity.trusted(context)
        val locked = !trusted &&
            context.getSystemService(KeyguardManager::class.java)
                ?.isKeyguardLocked == true
        val helperOn = ZapSendService.isEnabled(context)

        ZapSendTrace.start(
            context,
            photo,
            when {
                trusted -> ZapSendTrace.Lock.TRUSTED
                locked -> ZapSendTrace.Lock.PIN
                else -> ZapSendTrace.Lock.OPEN
            },
            helperOn,
        )

        // Every outcome closes the trace before it reaches the caller.
        val outcome: (SendOutcome) -> Unit = {
            ZapSendTrace.end(context, it)
            onDone(it)
        }

        var pending: PendingSend? = null

        // Arm the helper only when it is enabled.
        if (helperOn) {
            val window = if (locked) UNLOCK_WINDOW_MS else SEND_WINDOW_MS
            // Armed before the activity starts, so the helper is already waiting when the chat
            // opens.
            pending = PendingSend(
                packageName,
                text,
                System.currentTimeMillis() + window,
                photo,
                name,
            ).also { ZapSendService.arm(it, outcome) }
        }

        try {
            if (trusted) {
                ZapUnlockActivity.open(context, intent)
            } else {
                context.startActivity(intent)
            }
        } catch (e: RuntimeException) {
            // The chat never opened, so the armed send is withdrawn before FAILED is reported.
            ZapSendService.disarm()
            outcome(SendOutcome.FAILED)
            return
        }

        when {
            // Only these two outcomes are reported here; when the helper is on and the device is
            // unlocked, the result comes from the helper.
            pending == null -> outcome(SendOutcome.HELPER_OFF)
            locked -> outcome(SendOutcome.WAITING_FOR_UNLOCK)
        }

        val window = if (locked) UNLOCK_WINDOW_MS else SEND_WINDOW_MS
        pending?.let {
            // Runs 500 ms after the deadline stored in the pending send: 20 500 ms unlocked, 120
            // 500 ms locked.
            main.postDelayed({ ZapSendService.expire(it) }, window + 500L)
        }
    }

    /** Outcomes after which the message counts as sent and is recorded in the inbox. */
    private val ON_ITS_WAY = setOf(
        SendOutcome.SENT,
        SendOutcome.WAITING_FOR_UNLOCK,
        SendOutcome.OPENED_FOR_THUMB,
        SendOutcome.HELPER_OFF,
    )
}
