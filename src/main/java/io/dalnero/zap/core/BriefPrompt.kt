/*
 * Builds the two prompt texts for a chat-summary model and turns its reply back into a validated
 * Brief. system fixes the language and the JSON shape to return. user lists the chat's messages
 * one per line, marking new ones and standing in text for voice notes and photos. parse cuts the
 * outermost braces out of the reply, checks each field, trims it to a length cap and drops bad
 * entries, returning null when the reply has no usable summary.
 */
package io.dalnero.zap.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Builds the glasses summary request and turns the model's JSON answer into a [Brief].
 *
 * Picks the JSON object out of a chatty reply and validates each field before use.
 */
object BriefPrompt {

    /**
     * Length caps applied in parse through cut: the summary is cut to 220 characters and each
     * reply to 40, counting the ellipsis.
     */
    const val MAX_SUMMARY = 220
    const val MAX_REPLY = 40

    /**
     * The instructions are fixed apart from the language line, which is Brazilian Portuguese when
     * the flag is set and English otherwise.
     */
    fun system(portuguese: Boolean): String {
        val lang = if (portuguese) "Brazilian Portuguese, casual and natural" else "English, casual and natural"
        return """
You summarize a WhatsApp chat for someone wearing smart glasses with a tiny display. They glance at it while walking.
Write every text field in $lang.
Return ONLY a JSON object: {"summary": string, "replies": string[], "event": null | {"title": string, "start": "YYYY-MM-DDTHH:MM", "end": null | "YYYY-MM-DDTHH:MM", "place": null | string}, "places": [{"name": string, "address": string}], "task": null | {"text": string, "at": null | "YYYY-MM-DDTHH:MM"}}

summary:
- What the OTHER person wants or said in the NEW messages (marked new), in one or two short sentences, at most 200 characters. Earlier messages are context only.
- Lead with the ask or the decision needed ("Bruno chama para almoçar no Lume às 12h e depois academia. Quer saber se você topa.").
- Include concrete facts: times, places, amounts, names. Merge repeated messages. No emoji, no greetings, no "the user".
- It will also be read aloud: write numbers and times the way people say them.
- Voice messages may be attached as audio: listen to them and include what they say.

replies: at most 2 replies the WEARER could send right now, each at most 40 characters, in the tone of the chat. Different from each other (e.g. yes / not now). Empty list if nothing needs an answer.

event: only if the new messages propose or confirm something with a day and time (meeting, lunch, call, appointment). Resolve "amanhã", "sábado", "às 3" against NOW below. Otherwise null.

places: addresses or specific named places in the new messages that the wearer may want to go to or keep (a street address, a restaurant, a venue, a shop). "name" is a short label (at most 30 characters); "address" is what to type in Google Maps: the full address when the messages give one, else the place name plus the city or neighbourhood if mentioned. At most 2. Empty list if none. Never a vague place ("lá", "em casa", "no centro").

task: one thing the WEARER has to remember to do that is not a meeting (buy, bring, send, pay, call back, check), as a short command of at most 50 characters ("Levar o contrato assinado"). "at": when to be reminded, if the messages say a day or time; otherwise null. Null if there is nothing to do, or if it is the same as the event.
Never invent facts that are not in the messages.
""".trim()
    }

    /**
     * audioFor holds indexes into messages whose audio travels with the request, and me is the
     * name shown for messages with an empty sender.
     */
    fun user(
        chat: ZapConversation,
        messages: List<ZapMessage>,
        nowMs: Long,
        zone: ZoneId,
        audioFor: Set<Int> = emptySet(),
        me: String = "",
    ): String = buildString {
        val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // The weekday name is added in English so words like "amanhã" or "sábado" in the chat can
        // be resolved against this moment.
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        append("NOW: ").append(now.format(stamp))
            .append(" (").append(now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)).append(")\n")
        append("CHAT: ").append(chat.title)
            .append(if (chat.isGroup) " (group)" else " (one person)").append('\n')
        append("MESSAGES (oldest first):\n")
        var audioNumber = 0
        messages.forEachIndexed { index, message ->
            val at = Instant.ofEpochMilli(message.timeMs).atZone(zone).format(stamp)
            // An empty sender prints as me, while a sender made only of whitespace prints as the
            // chat title.
            val from = when {
                message.sender == "" -> me
                message.sender.isBlank() -> chat.title
                else -> message.sender
            }
            // Uses the same test as BriefRules.unreadOf, so the new marks match the unread set: an
            // empty sender is never new, and a message timed exactly at readUpToMs is not new
            // either.
            val isNew = message.sender != "" && message.timeMs > chat.readUpToMs
            val body = when {
                // Voice messages whose audio is attached, numbered in attachment order.
                message.voiceSeconds != null && index in audioFor -> {
                    // Only attached voice messages advance the counter, so audioFor = {1, 4}
                    // labels message 1 as audio #1 and message 4 as audio #2.
                    audioNumber++
                    "[voice message ${message.voiceSeconds}s — audio #$audioNumber attached]"
                }
                // Voice messages without attached audio still tell their length.
                message.voiceSeconds != null -> "[voice message ${message.voiceSeconds}s — not available]"
                // A photo whose text is blank or exactly the "📷 Foto" marker shows only as
                // [photo]; other photo text is kept after the tag.
                message.image != null && (message.text.isBlank() || message.text == "📷 Foto") ->
                    "[photo]"
                message.image != null -> "[photo] ${message.text}"
                else -> message.text
            }
            // Old lines get four spaces in place of "new " so timestamps stay aligned, and
            // newlines in the body become spaces so each message stays on one line.
            append(if (isNew) "new " else "    ").append(at).append(' ')
                .append(from).append(": ").append(body.replace('\n', ' ')).append('\n')
        }
    }

    /** Digs the JSON object out of the answer and validates the fields we rely on; null on any failure. */
    fun parse(answer: String, zone: ZoneId): Brief? {
        return runCatching {
            val start = answer.indexOf('{')
            val end = answer.lastIndexOf('}')
            // A return inside runCatching leaves parse with null, and any exception thrown later
            // becomes null through getOrNull.
            if (start < 0 || end <= start) return null
            val root = Wire.Json.parse(answer.substring(start, end + 1)) as? Map<String, Any?> ?: return null

            val summary = (root["summary"] as? String)?.trim()
                ?.replace(Regex("\\s+"), " ")
                ?.takeIf { it.isNotBlank() }
                ?: return null

            // Replies are cut before distinct, so two that match in their first 39 characters
            // collapse into one, and at most two survive.
            val replies = (root["replies"] as? List<*> ?: emptyList<Any>())
                .mapNotNull { (it as? String)?.trim()?.takeIf { s -> s.isNotBlank() } }
                .map { it.cut(MAX_REPLY) }
                .distinct()
                .take(2)

            val event = (root["event"] as? Map<String, Any?>)?.let { obj ->
                val title = (obj["title"] as? String)?.trim()?.takeIf { it.isNotBlank() } ?: return@let null
                val start = (obj["start"] as? String)?.toMillis(zone) ?: return@let null
                // An end that cannot be parsed, or that is not after start, is dropped while the
                // event itself is kept.
                val end = (obj["end"] as? String)?.toMillis(zone)?.takeIf { it > start }
                val place = (obj["place"] as? String)?.trim()?.takeIf { it.isNotBlank() }?.cut(60)
                SuggestedEvent(title.cut(60), start, end, place)
            }

            val places = (root["places"] as? List<*> ?: emptyList<Any>())
                .mapNotNull { raw ->
                    val obj = raw as? Map<String, Any?> ?: return@mapNotNull null
                    // An address under three characters drops the whole place, and a missing name
                    // falls back to the address.
                    val address = (obj["address"] as? String)?.trim()?.takeIf { it.length >= 3 }
                        ?: return@mapNotNull null
                    val name = (obj["name"] as? String)?.trim()?.takeIf { it.isNotBlank() } ?: address
                    SuggestedPlace(name.cut(30), address.cut(120))
                }
                .distinctBy { it.address.lowercase() }
                .take(2)

            val task = (root["task"] as? Map<String, Any?>)?.let { obj ->
                val text = (obj["text"] as? String)?.trim()?.takeIf { it.isNotBlank() }
                    ?: return@let null
                // An unreadable reminder time leaves the task with no time instead of dropping it.
                val at = (obj["at"] as? String)?.toMillis(zone)
                SuggestedTask(text.cut(50), at)
            }

            Brief(
                summary = summary.cut(MAX_SUMMARY),
                replies = replies,
                event = event,
                places = places,
                task = task,
            )
        }.getOrNull()
    }

    private fun String.toMillis(zone: ZoneId): Long? = runCatching {
        // Only the first 16 characters, the YYYY-MM-DDTHH:MM shape, are parsed, so trailing
        // seconds or a zone suffix are ignored, and any parse error gives null.
        LocalDateTime.parse(trim().take(16), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()

    /**
     * The ellipsis counts toward max: "abcdef".cut(4) takes "abc" and yields "abc…", which is four
     * characters long.
     */
    private fun String.cut(max: Int): String =
        if (length <= max) this else take(max - 1).trimEnd() + "…"
}
