/*
 * Wraps one skill invocation from the hub and sends back its single reply. from builds it from the
 * envelope, fills defaults for missing fields and records the receive time. That time lets
 * remainingMs count down the deadline: a deadlineMs of 5000 with 3500 ms since receipt leaves
 * 1500, and past the deadline it stays at 0. Each reply method fills one JSON payload through
 * reply. reply claims the answered flag, then sends under the invocation id with
 * NexusPluginClient.send, so only approval is checked.
 */
package com.syvonex.rokidbus.client.plugin

import android.os.SystemClock
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.skills.SkillDispatch
import com.syvonex.rokidbus.shared.skills.SkillError
import com.syvonex.rokidbus.shared.skills.SkillProviderChoice
import com.syvonex.rokidbus.shared.skills.SkillProviderInput
import com.syvonex.rokidbus.shared.skills.SkillProviderInvocation
import com.syvonex.rokidbus.shared.skills.SkillStatus
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The glasses asked the plugin to run a skill operation. It takes exactly one reply: the first of
 * complete, accepted, needsInput, fail or unknown goes to the hub, later ones return false.
 */
class NexusSkillInvocation internal constructor(
    private val client: NexusPluginClient,
    val request: SkillProviderInvocation,
    private val receivedAtMs: Long,
) {
    /**
     * Set atomically, so two threads replying at once still send only one reply.
     */
    private val answered = AtomicBoolean(false)

    val operationId: String get() = request.operationId

    val arguments: JSONObject get() = request.arguments

    /** Time left before the hub gives up on the reply. */
    val remainingMs: Long
        get() = (request.deadlineMs - (SystemClock.elapsedRealtime() - receivedAtMs)).coerceAtLeast(0L)

    /**
     * Final success; the object goes under the result key.
     */
    fun complete(result: JSONObject): Boolean = reply(SkillStatus.COMPLETED) { it.put("result", result) }

    /** Taken on, with the outcome not final yet. */
    fun accepted(result: JSONObject): Boolean = reply(SkillStatus.ACCEPTED) { it.put("result", result) }

    /**
     * Writes the input as a reason, an optional prompt and a choices array that is always present,
     * empty when no choices are given. Each choice carries a label, an optional detail and its
     * reference type and value.
     */
    fun needsInput(skillReason: String, prompt: String? = null, choices: List<SkillProviderChoice> = emptyList()): Boolean {
        val input = SkillProviderInput(skillReason, prompt, choices)
        return reply(SkillStatus.NEEDS_INPUT) { payload ->
            payload.put(
                "input",
                JSONObject()
                    .put("reason", input.reason)
                    .also { json -> input.prompt?.let { json.put("prompt", it) } }
                    .put(
                        "choices",
                        JSONArray().apply {
                            input.choices.forEach { choice ->
                                put(
                                    JSONObject()
                                        .put("label", choice.label)
                                        .also { json -> choice.detail?.let { json.put("detail", it) } }
                                        .put("reference", JSONObject().put("type", choice.reference.type).put("value", choice.reference.value)),
                                )
                            }
                        },
                    ),
            )
        }
    }

    /** [dispatch] says whether anything was set going before it failed. */
    fun fail(code: String, dispatch: SkillDispatch): Boolean {
        // The error carries the code and the dispatch's wire value.
        val error = SkillError(code, dispatch)
        return reply(SkillStatus.FAILED) { it.put("error", JSONObject().put("code", error.code).put("dispatch", error.dispatch.wireValue)) }
    }

    /** The outcome cannot be known, such as a send whose result never came. */
    fun unknown(): Boolean = reply(SkillStatus.UNKNOWN) {}

    private fun reply(status: SkillStatus, fill: (JSONObject) -> Unit): Boolean {
        // The flag is claimed before sending, so a reply whose send fails still counts, and later
        // calls return false.
        if (!answered.compareAndSet(false, true)) return false
        val payload = JSONObject().put("operationId", operationId).put("status", status.wireValue).also(fill)
        // The envelope id is the invocation id, which lets the hub match the reply. send returns
        // false while the client is not approved.
        return client.send(NexusWire.SKILL_RESULT, request.invocationId, payload)
    }

    internal companion object {
        /**
         * contractVersion defaults to 1 and missing arguments become an empty object. A missing
         * deadline reads as 0, which keeps remainingMs at 0.
         */
        fun from(client: NexusPluginClient, envelope: BusEnvelope): NexusSkillInvocation = NexusSkillInvocation(
            client,
            SkillProviderInvocation(
                invocationId = envelope.id,
                operationId = envelope.payload.optString("operationId"),
                contractVersion = envelope.payload.optInt("contractVersion", 1),
                arguments = envelope.payload.optJSONObject("arguments") ?: JSONObject(),
                deadlineMs = envelope.payload.optLong("deadlineMs"),
            ),
            SystemClock.elapsedRealtime(),
        )
    }
}
