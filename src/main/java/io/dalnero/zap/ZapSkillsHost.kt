/*
 * Turns each skill invocation from the glasses into one reply. It checks notification access,
 * builds a ZapSkills from the inbox, contacts and a stored secret, and runs the requested
 * operation with its JSON arguments converted to a map. The resulting answer becomes complete,
 * needsInput or fail, or is handed to ZapSender. A send posts its delivery to the main thread and
 * races a deadline, and a shared flag lets only one of the two reply.
 */
package io.dalnero.zap

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.syvonex.rokidbus.client.plugin.NexusSkillInvocation
import com.syvonex.rokidbus.shared.skills.SkillDispatch
import com.syvonex.rokidbus.shared.skills.SkillProviderChoice
import com.syvonex.rokidbus.shared.skills.SkillProviderReference
import io.dalnero.zap.core.SendOutcome
import io.dalnero.zap.core.ZapSkills
import io.dalnero.zap.core.ZapText
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the glasses' skill invocations: runs the requested operation against the inbox and
 * contacts and reports the result, a choice, a failure or the outcome of a send.
 */
internal object ZapSkillsHost {
    private const val TAG = "ZapSkills"
    private const val PREFS = "zap_skills"
    private const val KEY_SECRET = "secret"
    private val main = Handler(Looper.getMainLooper())

    fun answer(context: Context, invocation: NexusSkillInvocation) {
        // Without notification access nothing else runs, and the invocation fails at once with
        // setup_required.
        if (!ZapSendService.isNotificationAccessGranted(context)) {
            invocation.fail("setup_required", SkillDispatch.NONE)
            return
        }
        // The inbox and directory are passed as functions, and if reading contacts throws, the
        // directory is an empty list rather than a failed skill.
        val skills = ZapSkills(
            inbox = { ZapInbox.list(context) },
            directory = { runCatching { ZapContacts(context).directory() }.getOrDefault(emptyList()) },
            secret = secret(context),
            ZapText(),
        )
        // Any exception from the operation is logged and turned into Failed("unavailable"), so a
        // throwing skill still gets a failure reply.
        val answer = runCatching { skills.run(invocation.operationId, invocation.arguments.toMap()) }
            .onFailure { Log.w(TAG, "skill ${invocation.operationId} failed", it) }
            .getOrDefault(ZapSkills.Answer.Failed("unavailable"))
        Log.i(TAG, "skill ${invocation.operationId} → ${answer::class.simpleName}")
        when (answer) {
            is ZapSkills.Answer.Done -> invocation.complete(JSONObject(answer.data))
            is ZapSkills.Answer.Choose -> invocation.needsInput(
                skillReason = answer.reason,
                prompt = answer.prompt,
                choices = answer.choices.map {
                    SkillProviderChoice(it.label, it.detail, SkillProviderReference(it.refType, it.ref))
                },
            )
            is ZapSkills.Answer.Failed -> invocation.fail(answer.code, SkillDispatch.NONE)
            is ZapSkills.Answer.Send -> send(context, invocation, answer)
        }
    }

    private fun send(context: Context, invocation: NexusSkillInvocation, answer: ZapSkills.Answer.Send) {
        // Both the deadline and the delivery callback check this flag, and whichever sets it first
        // sends the reply while the other does nothing.
        val resolved = AtomicBoolean(false)
        val deadline = Runnable { resolved.settle { invocation.unknown() } }
        // The deadline fires one second before the invocation runs out, but never sooner than one
        // second: 5000 ms remaining gives 4000, and 1500 gives 1000.
        main.postDelayed(deadline, (invocation.remainingMs - 1_000L).coerceAtLeast(1_000L))
        main.post {
            ZapSender.deliver(context, answer.recipient, answer.body) { outcome ->
                main.removeCallbacks(deadline)
                val to = answer.recipient.name.take(ZapSkills.MAX_DETAIL)
                resolved.settle {
                    when (outcome) {
                        SendOutcome.SENT -> invocation.complete(JSONObject().put("outcome", "sent").put("to", to))
                        // Both outcomes are reported the same way, as accepted rather than
                        // complete, with outcome opened_for_thumb.
                        SendOutcome.OPENED_FOR_THUMB, SendOutcome.HELPER_OFF ->
                            invocation.accepted(JSONObject().put("outcome", "opened_for_thumb").put("to", to))
                        SendOutcome.WAITING_FOR_UNLOCK ->
                            invocation.accepted(JSONObject().put("outcome", "waiting_for_unlock").put("to", to))
                        SendOutcome.NOT_INSTALLED ->
                            invocation.fail("whatsapp_not_installed", SkillDispatch.NONE)
                        SendOutcome.FAILED ->
                            invocation.fail("send_failed", SkillDispatch.UNKNOWN)
                    }
                }
            }
        }
    }

    /**
     * Runs block only for the caller that flips the flag from false to true, so at most one reply
     * is sent per invocation.
     */
    private fun AtomicBoolean.settle(block: () -> Unit) {
        if (compareAndSet(false, true)) block()
    }

    /**
     * Returns the 32-byte secret kept as Base64 in private preferences, creating and saving a
     * random one on first use so later calls get the same bytes.
     */
    private fun secret(context: Context): ByteArray {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_SECRET, null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(KEY_SECRET, Base64.encodeToString(fresh, Base64.NO_WRAP)).apply()
        return fresh
    }

    /**
     * JSON null becomes Kotlin null and nested objects become maps, while arrays become lists of
     * their elements exactly as opt returns them.
     */
    private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
        keys().forEach { key ->
            put(key, when (val value = opt(key)) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMap()
                is JSONArray -> (0 until value.length()).map { value.opt(it) }
                else -> value
            })
        }
    }
}
