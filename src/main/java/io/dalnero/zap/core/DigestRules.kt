package io.dalnero.zap.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object DigestRules {
    const val MAX_CHATS = 12
    const val PER_CHAT = 8
    const val MAX_MESSAGES = 60
    const val MAX_ITEMS = 6

    /**
     * What goes into the day brief: chats with messages since local midnight, most recently active first,
     * oldest-to-newest within a chat, capped per chat and in total.
     */
    fun chatsFor(
        conversations: List<ZapConversation>,
        nowMs: Long,
        zone: ZoneId,
    ): List<Pair<ZapConversation, List<ZapMessage>>> {
        // Midnight is taken in the given zone, so "today" follows local time.
        val startOfDay = LocalDate.ofInstant(Instant.ofEpochMilli(nowMs), zone)
            .atStartOfDay(zone).toInstant().toEpochMilli()
        val chosen = ArrayList<Pair<ZapConversation, List<ZapMessage>>>()
        var budget = MAX_MESSAGES
        // Most recently active chats are visited first and claim the message budget first.
        for (conversation in conversations.sortedByDescending { it.lastTimeMs }) {
            if (chosen.size >= MAX_CHATS || budget <= 0) break
            // Newest PER_CHAT are kept, then the oldest of those if the budget is short: budget 3
            // keeps messages 1–3 of the last 8.
            val todays = conversation.messages
                .filter { it.sender != "" && it.timeMs >= startOfDay }
                .sortedBy { it.timeMs }
                .takeLast(PER_CHAT)
                .take(budget)
            // Chats with nothing today use neither budget nor a MAX_CHATS slot.
            if (todays.isEmpty()) continue
            budget -= todays.size
            chosen += conversation to todays
        }
        return chosen
    }
}
