package io.dalnero.zap.core

/**
 * Turns one spoken line into a [ComposeRequest]: who it is for, and the body when the line
 * carries one. Recipients are checked against the address book through [ContactMatcher].
 *
 * Two stages, tried in order:
 *  1. **Explicit body separator** — "… dizendo que …", "… saying that …". Used when the text
 *     before it matches a contact.
 *  2. **Entity scan** — with no usable joiner, find the longest run of leading words (up to
 *     three) the matcher confidently resolves. The body is whatever follows it, connectors
 *     stripped.
 */
class ComposeParser(private val matcher: ContactMatcher) {

    fun parse(spoken: String): ComposeRequest? {
        // Runs of whitespace collapse to one space, so splitting on a single space later yields no
        // empty words.
        val stripped = spoken.trim().replace(WHITESPACE, " ")
        if (stripped.isEmpty()) return null
        val rest = stripCommand(stripped)
        if (rest.isBlank()) return null

        // The recipient group is lazy, so the line splits at the first joiner: "X que chego tarde"
        // gives "X" and "chego tarde".
        SEPARATED.find(rest)?.let { m ->
            val recipient = m.groupValues[1].trim()
            // A blank body after the joiner becomes null rather than an empty string.
            val body = m.groupValues[2].trim().ifBlank { null }
            val resolved = matcher.match(recipient)
            if (resolved.isNotEmpty()) {
                return ComposeRequest(recipient, resolved, body?.tidy())
            }
            // Joiner present but nobody matched on the left — fall through to the scan.
        }
        return splitByAddressBook(rest)
    }

    /** Peel the intent prefix ("manda", "pro", "mensagem pro") so the recipient words lead. Loose
     *  on purpose: "diz pro … que …" yields " … que …" for the separator stage to split. */
    private fun stripCommand(input: String): String {
        var s = input
        for (pattern in COMMAND_PREFIXES) {
            val m = pattern.find(s) ?: continue
            // Each pattern is anchored at ^, so it only consumes a prefix of what earlier patterns
            // left: "manda mensagem pro X" keeps "X".
            s = s.substring(m.range.last + 1)
        }
        return s.trim().trimStart(',', ':').trim()
    }

    private fun splitByAddressBook(rest: String): ComposeRequest {
        val words = rest.split(' ').filter { it.isNotEmpty() }

        // Longest confident prefix wins, up to MAX_NAME_WORDS words. A prefix whose last word is
        // filler only is skipped; a prefix covering the whole line only needs some match.
        for (length in minOf(MAX_NAME_WORDS, words.size) downTo 1) {
            val head = words.take(length).joinToString(" ")
            if (Text.tokens(words[length - 1]).all { it in ContactMatcher.FILLER }) continue
            val resolved = matcher.match(head)
            val last = length == words.size
            // A weak match is accepted only when the prefix takes every word and so leaves no
            // body; otherwise shorter prefixes are tried.
            if (!matcher.isConfident(resolved) && !(last && resolved.isNotEmpty())) continue
            val body = words.drop(length).joinToString(" ").stripLeadingJoiner().ifBlank { null }
            return ComposeRequest(head, resolved, body?.tidy())
        }

        // Nothing resolves: the first word becomes the recipient with no matches, the rest the body.
        val head = words.first()
        val body = words.drop(1).joinToString(" ").ifBlank { null }
        return ComposeRequest(head, emptyList(), body?.tidy())
    }

    /** A body pulled out by the scan can lead with a connector ("que", "dizendo"); drop it. */
    private fun String.stripLeadingJoiner(): String =
        replace(LEADING_JOINER, "").trim()

    /** "quinta da uma mensagem…" → "Quinta da uma mensagem…". Spoken text reads as typed. */
    private fun String.tidy(): String = tidyBody(this)

    companion object {
        // A recipient is never scanned past three leading words.
        private const val MAX_NAME_WORDS = 3

        private val WHITESPACE = Regex("\\s+")

        /** Intent prefixes, each tried once, in order. */
        private val OPTIONS = setOf(RegexOption.IGNORE_CASE)
        private val COMMAND_PREFIXES: List<Regex> = listOf(
            // PT-BR
            Regex(
                "^(?:(?:manda|mande|envia|envie|escreve|escreva|diz|diga|fala|fale|avisa|avise|" +
                    "pergunta|pergunte)\\s+)?(?:(?:uma|um)\\s+)?(?:mensagem|msg|zap|whats|" +
                    "whatsapp|recado)?\\s*(?:no\\s+(?:zap|whats|whatsapp)\\s+)?" +
                    "(?:pro|pra|para\\s+o|para\\s+a|para|ao|à|o|a)\\s+",
                OPTIONS,
            ),
            // English
            Regex(
                "^(?:(?:send|write|tell|text|message|whatsapp)\\s+)" +
                    "(?:(?:a|an)\\s+)?(?:message\\s+|text\\s+)?(?:to\\s+)?",
                OPTIONS,
            ),
            // Español
            Regex(
                "^(?:(?:manda|mándale|mandale|envía|envia|escribe|dile|dí|di|avisa|" +
                    "avísale)\\s+)?(?:un\\s+)?(?:mensaje|whats|whatsapp)?\\s*" +
                    "(?:a|para|al)\\s+",
                OPTIONS,
            ),
        )

        /** Explicit body joiners. Group 1 = recipient, group 2 = body. */
        private val SEPARATED = Regex(
            "^(.+?)(?:\\s*[:,—–-]\\s+|\\s+(?:dizendo|falando|avisando|perguntando|saying|that|" +
                "diciendo)\\s+(?:que\\s+)?|\\s+que\\s+)(.+)$",
            OPTIONS,
        )

        /** A dangling joiner the scan left at the head of the body. */
        private val LEADING_JOINER = Regex("^(?:que|dizendo|falando|saying|that|diciendo)\\s+", OPTIONS)

        /**
         * A spoken body as it should read when confirmed: leading `:`, `,` and `-` (and the space
         * around them) are stripped and the first letter capitalised. Blank bodies stay blank.
         */
        fun tidyBody(body: String): String {
            // ": oi" becomes "oi" here, and then "Oi" after capitalising.
            val trimmed = body.trim().trimStart(':', ',', '-').trim()
            // Only a lowercase first character changes; digits and capitals are kept as they are.
            return trimmed.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
    }
}
