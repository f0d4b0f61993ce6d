package io.dalnero.zap

import android.content.Context
import android.util.Base64
import android.util.Log
import io.dalnero.zap.core.BriefError
import io.dalnero.zap.core.BriefPrompt
import io.dalnero.zap.core.BriefState
import io.dalnero.zap.core.DigestPrompt
import io.dalnero.zap.core.DigestState
import io.dalnero.zap.core.ZapConversation
import io.dalnero.zap.core.ZapMessage
import io.dalnero.zap.core.ZapText
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI briefs: a chat's summary and the day's digest, asked of a generative-model HTTP API
 * (one generateContent request: system text, user text and the voice notes' audio).
 * The key, base URL and model are in [ZapSettings].
 */
object ZapAi {

    private const val TAG = "ZapAi"
    private val BAD_KEY_TEXT = Regex("api[ _]?key", RegexOption.IGNORE_CASE)

    /** Requests run here, one at a time, off the main thread. */
    private val worker = Executors.newSingleThreadExecutor()

    /** AI briefs are on. */
    fun enabled(context: Context): Boolean = ZapSettings(context).aiBriefs() == true

    /** The wearer has answered the AI offer, either way. */
    fun decided(context: Context): Boolean = ZapSettings(context).aiBriefs() != null

    /** What came back: the model's text, or why there is none. */
    private sealed interface Answer {
        data class Text(val text: String) : Answer
        data class Error(val error: BriefError) : Answer
    }

    /** Summarize [messages] of [conversation]; [onState] gets Ready or Failed, on the worker thread. */
    fun summarize(
        context: Context,
        conversation: ZapConversation,
        messages: List<ZapMessage>,
        onState: (BriefState) -> Unit,
    ) {
        val app = context.applicationContext
        worker.execute {
            val state = runCatching {
                // Without a key there is no point looking for voice notes.
                if (ZapSettings(app).aiKey() == null) return@runCatching BriefState.Failed(BriefError.NO_KEY)
                val zone = ZoneId.systemDefault()
                val text = ZapText()
                // Voice notes found on the phone go along as audio, in message order.
                val audio = sortedMapOf<Int, Pair<String, ByteArray>>()
                messages.forEachIndexed { index, message ->
                    if (message.voiceSeconds != null) voiceNote(app, message)?.let { audio[index] = it }
                }
                val user = BriefPrompt.user(
                    conversation, messages, System.currentTimeMillis(), zone, audio.keys, text.me,
                )
                when (val answer = ask(app, BriefPrompt.system(portuguese()), user, audio.values.toList())) {
                    is Answer.Error -> BriefState.Failed(answer.error)
                    is Answer.Text -> BriefPrompt.parse(answer.text, zone)?.let { brief ->
                        BriefState.Ready(
                            brief.copy(
                                messages = messages.size,
                                voiceHeard = audio.size,
                                voiceMissing = messages.count { it.voiceSeconds != null } - audio.size,
                            ),
                        )
                    } ?: BriefState.Failed(BriefError.FAILED)
                }
            }.getOrElse {
                Log.w(TAG, "brief failed", it)
                BriefState.Failed(BriefError.FAILED)
            }
            onState(state)
        }
    }

    /** Sum up the day of [chats]; [onState] gets Ready or Failed, on the worker thread. */
    fun digest(
        context: Context,
        chats: List<Pair<ZapConversation, List<ZapMessage>>>,
        onState: (DigestState) -> Unit,
    ) {
        val app = context.applicationContext
        worker.execute {
            val state = runCatching {
                val zone = ZoneId.systemDefault()
                val user = DigestPrompt.user(chats, System.currentTimeMillis(), zone)
                when (val answer = ask(app, DigestPrompt.system(portuguese()), user, emptyList())) {
                    is Answer.Error -> DigestState.Failed(answer.error)
                    is Answer.Text -> DigestPrompt.parse(answer.text, chats.map { it.first })?.let { digest ->
                        DigestState.Ready(digest.copy(chats = chats.size, messages = chats.sumOf { it.second.size }))
                    } ?: DigestState.Failed(BriefError.FAILED)
                }
            }.getOrElse {
                Log.w(TAG, "digest failed", it)
                DigestState.Failed(BriefError.FAILED)
            }
            onState(state)
        }
    }

    private fun portuguese() = Locale.getDefault().language == "pt"

    /** The voice note behind [message] as (mime type, bytes); null when it can't be found or read. */
    private fun voiceNote(context: Context, message: ZapMessage): Pair<String, ByteArray>? = runCatching {
        val uri = ZapVoiceNotes.find(context, message) ?: return null
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        (context.contentResolver.getType(uri) ?: "audio/ogg") to bytes
    }.onFailure { Log.w(TAG, "voice note unreadable", it) }.getOrNull()

    /** One generateContent request; the error kinds follow the HTTP status. */
    private fun ask(context: Context, system: String, user: String, audio: List<Pair<String, ByteArray>>): Answer {
        val settings = ZapSettings(context)
        val key = settings.aiKey() ?: return Answer.Error(BriefError.NO_KEY)
        val parts = JSONArray().put(JSONObject().put("text", user))
        audio.forEach { (mime, bytes) ->
            parts.put(JSONObject().put("inlineData",
                JSONObject().put("mimeType", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))))
        }
        val body = JSONObject()
            .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))))
            .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
            .put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
        val url = URL(settings.aiBaseUrl().trimEnd('/') + "/models/" + settings.aiModel() +
            ":generateContent?key=" + URLEncoder.encode(key, "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 90_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
                Log.w(TAG, "model answered $code")
                return Answer.Error(when {
                    code == 429 -> BriefError.LIMIT
                    code == 401 || code == 403 -> BriefError.BAD_KEY
                    code == 400 && BAD_KEY_TEXT.containsMatchIn(error) -> BriefError.BAD_KEY
                    else -> BriefError.FAILED
                })
            }
            val answer = JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
            val content = answer.getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts")
            return Answer.Text((0 until content.length()).joinToString("") { content.getJSONObject(it).optString("text") })
        } catch (e: IOException) {
            Log.w(TAG, "model unreachable", e)
            return Answer.Error(BriefError.OFFLINE)
        } finally {
            connection.disconnect()
        }
    }
}
