/*
 * Builds the two prompts for a language model that condenses a day of chats into a short digest,
 * then turns the model's reply back into a Digest. user labels the chats C1, C2… in list order.
 * parse must get the same conversations in the same order, because it maps each returned label
 * back by position. system fixes the JSON shape that parse reads.
 */
package io.dalnero.zap.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

object DigestPrompt {
    /**
     * These caps are applied after parsing and sit a little above the 280 and 60 character limits
     * that the prompt asks for.
     */
    const val MAX_SUMMARY = 300
    const val MAX_LINE = 70

    fun system(portuguese: Boolean): String {
        val language = if (portuguese) "Brazilian Portuguese, casual and natural" else "English, casual and natural"
        return """
            You summarize a person's WhatsApp day for smart glasses with a tiny display. They glance at it while walking.
            Write every text field in $language.
            Return ONLY a JSON object: {"summary": string, "items": [{"chat": string, "line": string}]}

            summary: what matters in today's messages across all chats, in two or three short sentences, at most 280 characters. Lead with what needs an answer or a decision, then plans with times and places, then the rest in one phrase. Concrete facts (times, places, amounts, names). No emoji, no greetings. It will be read aloud.

            items: at most 6 chats worth a look, most important first. "chat" is the chat's id exactly as given (C1, C2…). "line" is at most 60 characters: what that chat wants, starting with the ask ("Quer saber se você topa o almoço às 12h"). Skip chats with nothing that matters (stickers, "ok", forwards).
            Never invent facts that are not in the messages.
        """.trimIndent()
    }

    fun user(
        chats: List<Pair<ZapConversation, List<ZapMessage>>>,
        nowMs: Long,
        zone: ZoneId,
    ): String = buildString {
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        append("NOW: ").append(now.format(STAMP)).append(" (")
            .append(now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)).append(")\n")
        chats.forEachIndexed { index, (conversation, messages) ->
            append('\n').append("C${index + 1}").append(": ").append(conversation.title)
                .append(if (conversation.isGroup) " (group)" else " (one person)").append('\n')
            messages.forEach { message ->
                val time = Instant.ofEpochMilli(message.timeMs).atZone(zone).format(HOUR)
                // A blank sender falls back to the chat title, so each line still names someone.
                val who = message.sender.ifBlank { conversation.title }
                // A voice message takes priority over a photo. A photo whose text is blank or is
                // the placeholder caption becomes just "[photo]". Newlines are then flattened so
                // each message stays on one prompt line.
                val body = when {
                    message.voiceSeconds != null -> "[voice message ${message.voiceSeconds}s]"
                    message.image != null && (message.text.isBlank() || message.text == "📷 Foto") -> "[photo]"
                    message.image != null -> "[photo] ${message.text}"
                    else -> message.text
                }.replace('\n', ' ')
                append("  ").append(time).append(' ').append(who).append(": ").append(body).append('\n')
            }
        }
    }

    fun parse(answer: String, chats: List<ZapConversation>): Digest? =
        runCatching {
            // The span from the first '{' to the last '}' skips any prose or code fence around the
            // JSON. The bare return below exits parse with null.
            val start = answer.indexOf('{')
            val end = answer.lastIndexOf('}') + 1
            if (start < 0 || end <= start) return null
            val root = (Wire.Json.parse(answer.substring(start, end)) as? Map<*, *>) ?: return null
            val summary = (root["summary"] as? String)?.trim()?.replace(Regex("\\s+"), " ")
                ?.takeIf { it.isNotBlank() } ?: return null
            val rawItems = root["items"] as? List<*> ?: emptyList<Any?>()
            val items = rawItems.mapNotNull { raw ->
                val item = raw as? Map<*, *> ?: return@mapNotNull null
                // For example, " c3" becomes "C3", then "3", then index 2. A label that is unknown
                // or out of range drops the item.
                val ref = (item["chat"] as? String)?.trim()?.uppercase(Locale.ROOT)
                    ?.removePrefix("C")?.toIntOrNull() ?: return@mapNotNull null
                val conversation = chats.getOrNull(ref - 1) ?: return@mapNotNull null
                val line = (item["line"] as? String)?.trim()?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                DigestItem(conversation.key, conversation.title, line.cut(MAX_LINE))
            }.distinctBy { it.chatKey }.take(DigestRules.MAX_ITEMS)
            Digest(summary.cut(MAX_SUMMARY), items)
        }.getOrNull()

    /**
     * The result, ellipsis included, fits in max characters. A 75-character line with max 70 keeps
     * 69 characters, trims trailing spaces, then appends "…".
     */
    private fun String.cut(max: Int): String =
        if (length <= max) this else take(max - 1).trimEnd() + "…"

    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val HOUR = DateTimeFormatter.ofPattern("HH:mm")
}
