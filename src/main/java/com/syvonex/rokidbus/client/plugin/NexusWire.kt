/*
 * Holds the intent actions and message paths shared by plugins and the hub, and turns a
 * BusEnvelope into UTF-8 JSON bytes and back. Paths are grouped by direction: the first group is
 * sent by plugins and the second by the hub. encode writes v, path, id and payload but never the
 * binary part. decode gets the binary back as a separate argument and supplies the defaults for
 * anything the JSON leaves out.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.BusEnvelope
import org.json.JSONObject

/**
 * The wire between a plugin and the hub, in one place: the action the hub's bus service is
 * found by, the path of every message, and how a [BusEnvelope] travels through
 * IBusService / IBusCallback (the binder dataType carries the path; the payload bytes carry the
 * envelope as JSON; binary data travels beside it).
 */
object NexusWire {
    /** The intent action the hub's bus service answers to; no package is fixed. */
    const val ACTION_BUS_SERVICE = "com.syvonex.rokidbus.action.BUS_SERVICE"

    /** The intent action of a plugin's own service, the one the hub starts. */
    const val ACTION_PLUGIN_SERVICE = "com.syvonex.rokidbus.action.PLUGIN_SERVICE"

    // Plugin to hub.
    const val SURFACE_SHOW = "/surface/show"
    const val SURFACE_UPDATE = "/surface/update"
    const val SURFACE_HIDE = "/surface/hide"
    const val SPEECH_START = "/speech/start"
    const val SPEECH_STOP = "/speech/stop"
    /**
     * NexusTtsSession sends these two under its own session id, and the hub answers with
     * TTS_STARTED and TTS_DONE.
     */
    const val TTS_SPEAK = "/tts/speak"
    const val TTS_STOP = "/tts/stop"
    const val SNAPSHOT_CAPTURE = "/snapshot/capture"
    const val SNAPSHOT_CANCEL = "/snapshot/cancel"
    const val SKILL_RESULT = "/skill/result"

    // Hub to plugin.
    const val PLUGIN_REGISTRATION = "/plugin/registration"
    const val PLUGIN_OPEN = "/plugin/open"
    const val PLUGIN_CLOSE = "/plugin/close"
    const val INPUT_KEY = "/input/key"
    const val NOTICE_ACTION = "/notice/action"
    const val NOTICE_CLOSED = "/notice/closed"
    const val SPEECH_STARTED = "/speech/started"
    const val SPEECH_PARTIAL = "/speech/partial"
    const val SPEECH_FINAL = "/speech/final"
    const val SPEECH_STATE = "/speech/state"
    const val SPEECH_STOPPED = "/speech/stopped"
    const val TTS_STARTED = "/tts/started"
    const val TTS_DONE = "/tts/done"
    const val SNAPSHOT_JPEG = "/snapshot/jpeg"
    const val SNAPSHOT_ERROR = "/snapshot/error"
    const val SKILL_INVOKE = "/skill/invoke"

    /** The envelope without its binary part, as UTF-8 JSON. */
    fun encode(envelope: BusEnvelope): ByteArray = JSONObject()
        .put("v", envelope.v)
        .put("path", envelope.path)
        .put("id", envelope.id)
        .put("payload", envelope.payload)
        .toString()
        .toByteArray(Charsets.UTF_8)

    /** Null for bytes that are not an envelope; the path falls back to the binder dataType. */
    fun decode(dataType: String?, bytes: ByteArray?, binary: ByteArray? = null): BusEnvelope? = runCatching {
        // bytes!! makes null bytes throw. runCatching turns that, malformed JSON and a missing id
        // from getString all into a null result.
        val json = JSONObject(String(bytes!!, Charsets.UTF_8))
        // A path in the JSON wins over dataType. dataType is used only when the JSON has no path,
        // and an empty path results when both are absent. The payload defaults to an empty object
        // and v to 1.
        BusEnvelope(
            path = json.optString("path", dataType.orEmpty()),
            id = json.getString("id"),
            payload = json.optJSONObject("payload") ?: JSONObject(),
            binary = binary,
            v = json.optInt("v", 1),
        )
    }.getOrNull()
}
