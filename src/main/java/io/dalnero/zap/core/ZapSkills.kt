/*
 * Answers four named operations over a conversation inbox and a contact directory, both supplied
 * as lambdas, and returns an Answer that carries result data, a send instruction, a request to
 * pick between choices, or a failure code. run dispatches to the reading operations, which trim
 * and cap their output, or to send. send finds a recipient by chat key, contact id or fuzzy name,
 * then needs a second call carrying an HMAC confirmation token bound to the expiry, the recipient
 * route and the body. The inbox and directory lambdas are called again on each operation, and
 * now() drives timestamps, day boundaries and token expiry.
 */
package io.dalnero.zap.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The secret keys every confirmation HMAC, and zone decides which calendar day counts as today
 * when times are formatted.
 */
class ZapSkills(
    private val inbox: () -> List<ZapConversation>,
    private val directory: () -> List<ZapContact> = { emptyList() },
    private val secret: ByteArray,
    private val text: ZapText = ZapText(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val defaultCountryCode: String = PhoneNumbers.BRAZIL
) {

    sealed interface Answer {
        data class Done(val data: Map<String, Any?>) : Answer
        data class Send(val recipient: Recipient, val body: String) : Answer
        data class Choose(val reason: String, val prompt: String, val choices: List<Choice>) : Answer
        data class Failed(val code: String) : Answer
    }

    data class Choice(val label: String, val detail: String?, val refType: String, val ref: String)

    // Unknown operations fail with UNSUPPORTED; a missing or non-numeric hours argument falls back
    // to DEFAULT_HOURS before recent clamps it.
    fun run(operation: String, args: Map<String, Any?>): Answer = when (operation) {
        LIST_CHATS -> listChats(str(args, "filter"))
        READ_CHAT -> readChat(args)
        RECENT -> recent(((args["hours"] as? Number)?.toInt()) ?: DEFAULT_HOURS)
        SEND -> send(args)
        else -> Answer.Failed(UNSUPPORTED)
    }

    // Missing means neither a chat key nor a name was given, and None means one was given but
    // nothing matched; callers map them to different failure codes.
    private sealed interface Found {
        data class One(val chat: ZapConversation) : Found
        data class Many(val chats: List<ZapConversation>) : Found
        object None : Found
        object Missing : Found
    }

    private sealed interface Target {
        data class One(val recipient: Recipient) : Target
        data class Many(val choices: List<Choice>) : Target
        object None : Target
        object Missing : Target
    }

    // Chats are ranked newest activity first before filtering, so the first MAX_CHATS rows are the
    // most recently active matches.
    private fun listChats(filter: String?): Answer {
        var chats = inbox().sortedByDescending { it.lastTimeMs }
        if (!filter.isNullOrBlank()) {
            val f = Text.tokens(filter)
            chats = chats.filter { c ->
                val t = Text.tokens(c.title)
                // Each filter token must start some title token, so word order is ignored; a
                // filter with two tokens needs both to match.
                f.all { word -> t.any { it.startsWith(word) } }
            }
        }
        // Today is computed once so that every row is formatted against the same day boundary.
        val today = today()
        return Answer.Done(
            mapOf(
                "chats" to chats.take(MAX_CHATS).map { c ->
                    val last = c.last
                    // filterValues drops the null last_* entries, so a chat with no last message
                    // gets a row without those keys.
                    mapOf(
                        "chat" to c.key,
                        "name" to c.title.take(MAX_DETAIL),
                        "group" to c.isGroup,
                        "last_from" to last?.let { who(it).take(MAX_DETAIL) },
                        "last_text" to last?.let { said(it).take(MAX_DETAIL * 2) },
                        "last_time" to last?.let { clock(it.timeMs, today) },
                        "minutes_ago" to last?.let { minutesAgo(it.timeMs) },
                        "can_reply" to c.canReply
                    ).filterValues { it != null }
                },
                "total" to chats.size.coerceAtMost(1000)
            )
        )
    }

    private fun readChat(args: Map<String, Any?>): Answer {
        when (val found = findChat(args)) {
            is Found.None -> return Answer.Failed(NO_CHAT)
            is Found.Missing -> return Answer.Failed(INVALID_ARGUMENTS)
            is Found.Many -> return Answer.Choose(AMBIGUOUS, text.skillWhichChat, found.chats.map(::chatChoice))
            is Found.One -> {
                // The requested count is clamped, so 0 becomes 1 and 100 becomes MAX_READ (30).
                val want = ((args["count"] as? Number)?.toInt() ?: DEFAULT_READ).coerceIn(1, MAX_READ)
                val today = today()
                var chars = 0
                val shown = ArrayList<ZapMessage>()
                // Walking newest first lets the character budget keep the most recent messages;
                // for example, eleven 800-char messages sum to 8800, and the twelfth brings the
                // sum to 9600, which passes 9000, so only eleven are kept.
                for (m in found.chat.messages.sortedByDescending { it.timeMs }) {
                    if (shown.size >= want) break
                    chars += said(m).length.coerceAtMost(MAX_MESSAGE_CHARS)
                    // The shown.isNotEmpty() check guarantees that at least the newest message is
                    // returned even when it alone passes the budget.
                    if (chars > MAX_READ_CHARS && shown.isNotEmpty()) break
                    shown.add(m)
                }
                // The selection is flipped back to oldest-first order for display.
                val chronological = shown.asReversed()
                return Answer.Done(
                    mapOf(
                        "chat" to found.chat.key,
                        "name" to found.chat.title.take(MAX_DETAIL),
                        "group" to found.chat.isGroup,
                        "messages" to chronological.map { m ->
                            mapOf(
                                "from" to who(m).take(MAX_DETAIL),
                                "time" to clock(m.timeMs, today),
                                "text" to said(m).take(MAX_MESSAGE_CHARS),
                                "photo" to (m.image != null)
                            )
                        },
                        "older_left_out" to (chronological.size < found.chat.messages.size)
                    )
                )
            }
        }
    }

    private fun recent(hours: Int): Answer {
        // Hours are clamped to 1..48 and converted to a cutoff; for example, 12 hours reaches
        // 43,200,000 ms before now().
        val since = now() - hours.coerceIn(1, MAX_HOURS) * HOUR_MS
        val today = today()
        // Messages with an empty sender are the user's own (who() renders them as text.me), so
        // recent lists only incoming messages, merged across all chats.
        val all = inbox()
            .flatMap { c -> c.messages.filter { it.timeMs >= since && it.sender != "" }.map { c to it } }
            .sortedByDescending { it.second.timeMs }
        return Answer.Done(
            mapOf(
                "messages" to all.take(MAX_RECENT).map { (c, m) ->
                    mapOf(
                        "chat" to c.key,
                        "name" to c.title.take(MAX_DETAIL),
                        "from" to who(m).take(MAX_DETAIL),
                        "time" to clock(m.timeMs, today),
                        "text" to said(m).take(MAX_RECENT_CHARS)
                    )
                },
                "truncated" to (all.size > MAX_RECENT)
            )
        )
    }

    private fun send(args: Map<String, Any?>): Answer {
        // The body is trimmed and cut to 1000 chars before anything else, and the token binds this
        // exact string, so the confirming call must send the same text.
        val body = str(args, "text")?.trim()?.take(MAX_SEND_CHARS)
        if (body.isNullOrEmpty()) return Answer.Failed(INVALID_ARGUMENTS)
        when (val target = findTarget(args)) {
            is Target.None -> return Answer.Failed(NO_CHAT)
            is Target.Missing -> return Answer.Failed(INVALID_ARGUMENTS)
            is Target.Many -> return Answer.Choose(AMBIGUOUS, text.skillWhoToSend, target.choices)
            is Target.One -> {
                val recipient = target.recipient
                // A conversation route counts only if that chat is still in the inbox and
                // canReplyLive is true.
                val hasChat = recipient.conversationKey?.let { key ->
                    inbox().any { it.key == key && it.canReplyLive }
                } ?: false
                // With neither phone digits nor a live chat there is no way to deliver, so the
                // operation fails instead of asking for confirmation.
                if (recipient.digits == null && !hasChat) {
                    return Answer.Failed(REPLY_ON_PHONE)
                }
                val confirm = str(args, "confirm")
                // The first call carries no confirm argument and gets back a Choose whose single
                // choice holds the token; the caller repeats the call with confirm set to that
                // ref.
                if (confirm == null) {
                    return Answer.Choose(
                        CONFIRM,
                        "${text.to(recipient.name)}: “${body.take(100)}”".take(MAX_PROMPT),
                        listOf(
                            Choice(
                                label = text.send,
                                detail = body.take(MAX_DETAIL),
                                refType = CONFIRM_REF,
                                ref = token(recipient, body)
                            )
                        )
                    )
                }
                // A token that is expired, malformed, or made for another route or body yields
                // STALE_REFERENCE.
                if (!valid(confirm, recipient, body)) return Answer.Failed(STALE_REFERENCE)
                return Answer.Send(recipient, body)
            }
        }
    }

    // Confirmation token: "<expiry ms>.<truncated HMAC of expiry, route and body>"
    fun token(recipient: Recipient, body: String): String {
        // The expiry lies CONFIRM_TTL_MS ahead; with now() at 1,000 the token starts with 301000.
        val exp = now() + CONFIRM_TTL_MS
        return "$exp." + mac("$exp|${routeOf(recipient)}|$body")
    }

    private fun valid(token: String, recipient: Recipient, body: String): Boolean {
        // Only the text before the first dot is parsed as the expiry, and a non-numeric prefix
        // fails at once.
        val exp = token.substringBefore('.').toLongOrNull() ?: return false
        // Expiries in the past are rejected, and so are any further ahead than one TTL from now.
        if (exp < now() || exp > now() + CONFIRM_TTL_MS) return false
        return constantEquals(token.substringAfter('.'), mac("$exp|${routeOf(recipient)}|$body"))
    }

    // The route prefers the conversation key, then the digits, then the name, so a token issued
    // for one route never validates for a recipient resolved another way.
    private fun routeOf(r: Recipient): String = r.conversationKey ?: r.digits ?: r.name

    private fun mac(value: String): String {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(secret, "HmacSHA256"))
        // The first 16 bytes of the 32-byte digest become 32 lowercase hex chars.
        return m.doFinal(value.toByteArray(Charsets.UTF_8)).take(16).joinToString("") { "%02x".format(it) }
    }

    // Compares without an early exit so timing does not reveal the mismatch position.
    private fun constantEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // Every char pair is XORed into diff, so any differing position leaves it non-zero.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    // An explicit chat key takes priority over a name, and an unknown key returns None with no
    // fuzzy fallback.
    private fun findChat(args: Map<String, Any?>): Found {
        val all = inbox()
        val key = str(args, "chat")
        if (key != null) return all.firstOrNull { it.key == key }?.let { Found.One(it) } ?: Found.None
        val name = str(args, "name") ?: return Found.Missing
        // Each conversation is wrapped as a contact whose id is its key, so every match maps back
        // to its chat through that key.
        val matcher = ContactMatcher(all.map { ZapContact(id = it.key, name = it.title, conversationKey = it.key) })
        val matches = matcher.match(name, SkillChoices)
        if (matches.isEmpty()) return Found.None
        // A single match, or a set the matcher judges confident, resolves to the first match.
        if (matches.size == 1 || matcher.isConfident(matches)) {
            val contact = matches.first().contact
            return all.first { it.key == contact.id }.let { Found.One(it) }
        }
        return Found.Many(matches.map { m -> all.first { it.key == m.contact.id } })
    }

    // Lookup order is chat key, then directory contact id, then name; the first argument present
    // decides the path.
    private fun findTarget(args: Map<String, Any?>): Target {
        val all = inbox()
        val key = str(args, "chat")
        if (key != null) {
            val chat = all.firstOrNull { it.key == key }
            return if (chat != null) Target.One(chat.recipient()) else Target.None
        }
        val byHandle = str(args, "contact")
        if (byHandle != null) {
            val contact = directory().firstOrNull { it.id == byHandle }
            return if (contact != null) Target.One(Recipient.of(contact, defaultCountryCode)) else Target.None
        }
        val name = str(args, "name") ?: return Target.Missing
        // Chat contacts get an id with CHAT_PREFIX added, while conversationKey keeps the bare key
        // used for routing and for choice refs.
        val chatContacts = all.map { c ->
            ZapContact(
                id = "$CHAT_PREFIX${c.key}",
                name = c.title,
                waIds = listOfNotNull(c.waDigits),
                conversationKey = c.key
            )
        }
        val known = RecentPeople.withDirectory(chatContacts, directory(), defaultCountryCode)
        val matcher = ContactMatcher(known)
        val matches = matcher.match(name, SkillChoices)
        if (matches.isEmpty()) return Target.None
        if (matches.size == 1 || matcher.isConfident(matches)) {
            return Target.One(recipientOf(all, matches.first().contact))
        }
        return Target.Many(
            matches.map {
                val c = it.contact
                val conversationKey = c.conversationKey
                // Choices carry CHAT_REF with the conversation key or CONTACT_REF with the contact
                // id, matching the chat and contact arguments this method accepts on a follow-up
                // call.
                if (conversationKey != null) {
                    Choice(c.name.take(MAX_LABEL), text.numberHint(c.target(defaultCountryCode)), CHAT_REF, conversationKey)
                } else {
                    Choice(c.name.take(MAX_LABEL), text.numberHint(c.target(defaultCountryCode)), CONTACT_REF, c.id)
                }
            }
        )
    }

    // The route of a chat still in the inbox is preferred; otherwise the recipient is built from
    // the contact and the default country code.
    private fun recipientOf(all: List<ZapConversation>, contact: ZapContact): Recipient {
        contact.conversationKey?.let { key ->
            val chat = all.firstOrNull { it.key == key }
            val route = chat?.recipient()
            if (route != null) return route
        }
        return Recipient.of(contact, defaultCountryCode)
    }

    // The choice detail previews the chat's last message, so the user can tell chats with similar
    // titles apart.
    private fun chatChoice(c: ZapConversation): Choice = Choice(
        label = c.title.take(MAX_LABEL),
        detail = c.last?.let { said(it).take(MAX_DETAIL) },
        refType = CHAT_REF,
        ref = c.key
    )

    private fun who(m: ZapMessage) = if (m.sender == "") text.me else m.sender

    private fun said(m: ZapMessage) = when {
        // A photo whose text is blank or equals the literal checked here is shown as the photo
        // marker alone; any other photo text follows the marker.
        m.image != null && (m.text.isBlank() || m.text == "\uD83D\uDCF7 Foto") -> "[${text.photoSaid}]"
        m.image != null -> "[${text.photoSaid}] ${m.text}"
        else -> m.text
    }

    private fun today(): LocalDate = LocalDate.ofInstant(Instant.ofEpochMilli(now()), zone)

    // Times on today's date show as HH:mm, and older ones add dd/MM, so a message from yesterday
    // at 09:05 reads as its day and month followed by 09:05.
    private fun clock(timeMs: Long, today: LocalDate): String {
        val at = Instant.ofEpochMilli(timeMs).atZone(zone)
        return at.format(if (at.toLocalDate() == today) HOUR else DAY_HOUR)
    }

    // Timestamps in the future give 0, and ages cap at 20160 minutes, which is fourteen days.
    private fun minutesAgo(timeMs: Long): Int =
        ((now() - timeMs) / 60_000L).toInt().coerceIn(0, MAX_MINUTES)

    // Non-string or blank values count as absent, so an empty name behaves like no name.
    private fun str(args: Map<String, Any?>, key: String): String? =
        (args[key] as? String)?.takeIf { it.isNotBlank() }

    companion object {
        const val LIST_CHATS = "list_chats"
        const val READ_CHAT = "read_chat"
        const val RECENT = "recent_messages"
        const val SEND = "send_message"

        const val CONFIRM = "confirm_send"
        const val AMBIGUOUS = "ambiguous_name"

        const val CHAT_REF = "chat"
        const val CONTACT_REF = "contact"
        const val CONFIRM_REF = "send_confirmation"

        const val NO_CHAT = "no_such_chat"
        const val REPLY_ON_PHONE = "reply_on_phone_only"
        const val INVALID_ARGUMENTS = "invalid_arguments"
        const val STALE_REFERENCE = "stale_reference"
        const val UNSUPPORTED = "unsupported_operation"

        const val MAX_CHATS = 12
        const val MAX_RECENT = 30
        const val MAX_READ = 30
        const val DEFAULT_READ = 15
        const val DEFAULT_HOURS = 12
        const val MAX_HOURS = 48
        const val MAX_SEND_CHARS = 1000
        const val MAX_MESSAGE_CHARS = 800
        const val MAX_READ_CHARS = 9000
        const val MAX_RECENT_CHARS = 300
        const val MAX_LABEL = 60
        const val MAX_DETAIL = 80
        const val MAX_MINUTES = 20160
        const val MAX_PROMPT = 160
        /**
         * Passed as the second argument to every ContactMatcher.match call.
         */
        private const val SkillChoices = 5

        /**
         * Confirmation tokens last 300,000 ms, which is five minutes.
         */
        const val CONFIRM_TTL_MS = 300_000L
        private const val HOUR_MS = 3_600_000L
        private const val CHAT_PREFIX = "chat:"
        private val HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        private val DAY_HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    }
}
