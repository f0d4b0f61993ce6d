package io.dalnero.zap.core

/**
 * Resolves a spoken name to one of the user's contacts.
 *
 * Scoring rewards every part of the spoken name being present in the contact's
 * name (in any order, so inverted names still match), exact matches, and
 * phonetically-alike spellings. Ties and near-ties are resolved in favour of
 * WhatsApp contacts and recently-used conversations.
 */
class ContactMatcher(contacts: List<ZapContact>) {

    /**
     * Contacts whose names yield no tokens are dropped, so name.first() in scoreAgainst is always
     * safe.
     */
    private val indexed: List<Pair<ZapContact, List<String>>> = contacts
        .map { it to Text.tokens(it.name) }
        .filter { it.second.isNotEmpty() }

    /** Best matches for [spoken], highest score first, at most [limit]. */
    fun match(spoken: String, limit: Int = 5): List<ContactMatch> {
        val query = Text.tokens(spoken).filterNot { it in FILLER }
        // Also guards the division by query.size and query.first() in scoreAgainst.
        if (query.isEmpty()) return emptyList()

        val results = ArrayList<ContactMatch>()
        for ((contact, nameTokens) in indexed) {
            scoreAgainst(query, nameTokens, contact)?.let {
                results += ContactMatch(contact, it)
            }
        }
        return results
            .sortedWith(
                compareByDescending<ContactMatch> { it.score }
                    .thenByDescending { it.contact.onWhatsApp }
                    .thenByDescending { it.contact.lastUsedMs }
                    .thenBy { it.contact.name },
            )
            .take(limit)
    }

    /** True when [matches] resolve unambiguously — safe to act without asking. */
    fun isConfident(matches: List<ContactMatch>): Boolean {
        val best = matches.firstOrNull() ?: return false
        if (best.score < CONFIDENT) return false
        val runnerUp = matches.getOrNull(1)?.score ?: return true
        // Example: 0.90 against a runner-up of 0.83 leaves a gap of 0.07, which is below MARGIN,
        // so it is not confident.
        return best.score - runnerUp >= MARGIN
    }

    /** True when one clear hit is worth naming aloud. */
    fun isStrong(match: ContactMatch): Boolean = match.score >= CONFIDENT

    /**
     * Best contact for a whole utterance: leading greetings and filler are
     * skipped, then the longest prefix of up to [MAX_NAME_WORDS] words that
     * matches any contact is used.
     */
    fun findName(utterance: String, limit: Int = 5): Pair<String, List<ContactMatch>> {
        val tokens = Text.tokens(utterance)
        val body = tokens.dropWhile { it in LEAD_WORDS || it in FILLER }
        // Longest prefix first, so "ana maria" is preferred over "ana" when both match.
        for (take in minOf(body.size, MAX_NAME_WORDS) downTo 1) {
            val candidate = body.take(take).joinToString(" ")
            val matches = match(candidate, limit)
            if (matches.isNotEmpty()) return candidate to matches
        }
        // With no match, the whole stripped body is returned with an empty list.
        return body.joinToString(" ") to emptyList()
    }

    private fun scoreAgainst(
        query: List<String>,
        name: List<String>,
        contact: ZapContact,
    ): Double? {
        // Every spoken word must line up with a distinct part of the name, in
        // any order — the name is matched as a set, not as an ordered string.
        val used = BooleanArray(name.size)
        var total = 0.0
        for (word in query) {
            var bestIndex = -1
            var bestScore = 0.0
            for (i in name.indices) {
                if (used[i]) continue
                val s = wordScore(word, name[i])
                if (s > bestScore) {
                    bestScore = s
                    bestIndex = i
                }
            }
            // A query word can only claim an unused name part, so a query with more words than the
            // name never matches. Any word scoring below WORD_FLOOR rejects the contact outright.
            if (bestIndex < 0 || bestScore < WORD_FLOOR) return null
            used[bestIndex] = true
            total += bestScore
        }

        var score = total / query.size
        // A name whose first word matches the first spoken word gets a bonus.
        if (wordScore(query.first(), name.first()) >= 0.99) score += FIRST_NAME_BONUS
        if (contact.onWhatsApp) score += WHATSAPP_BONUS
        if (contact.starred) score += STARRED_BONUS
        // Capping means an exact match with bonuses (1.0 + 0.02 + 0.02) ties at 1.0, and the
        // sort's tie-breakers decide.
        return score.coerceAtMost(1.0)
    }

    private fun wordScore(spoken: String, part: String): Double = when {
        spoken == part -> 1.0
        Text.soundKey(spoken) == Text.soundKey(part) -> 0.95
        // Short fragments like "jo" are kept from prefix-matching every name.
        spoken.length >= 3 && part.startsWith(spoken) -> 0.9
        else -> {
            val fuzzy = Text.similarity(spoken, part)
            // Fuzzy hits are discounted so they rank below prefix and sound matches. At the 0.7
            // cutoff, 0.7 × 0.85 = 0.595, which still clears WORD_FLOOR.
            if (fuzzy >= 0.7) fuzzy * 0.85 else 0.0
        }
    }

    companion object {
        private const val WORD_FLOOR = 0.55
        private const val CONFIDENT = 0.85
        private const val MARGIN = 0.08
        private const val FIRST_NAME_BONUS = 0.02
        private const val WHATSAPP_BONUS = 0.02
        private const val STARRED_BONUS = 0.01
        private const val MAX_NAME_WORDS = 4

        val FILLER = setOf(
            "o", "a", "os", "as", "pro", "pra", "para", "pros", "pras",
            "ao", "aos", "com", "the", "to", "for", "el", "la", "al", "para",
        )
        val LEAD_WORDS = setOf(
            "oi", "ola", "ei", "eai", "e", "ai", "opa", "alo", "bom", "boa",
            "dia", "tarde", "noite", "mensagem", "manda", "mande", "mandar",
            "envia", "envie", "enviar", "escreve", "escrever", "fala",
            "falar", "uma", "um", "hi", "hey", "hello", "send", "message",
            "text", "write", "a", "hola", "mensaje", "manda", "envia",
        )
    }
}
