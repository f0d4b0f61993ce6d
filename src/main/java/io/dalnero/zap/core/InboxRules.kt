package io.dalnero.zap.core

/**
 * Pure rules for the inbox store: reconciling a fresh sighting of a chat with what
 * was stored, and pruning old messages and excess chats.
 */
object InboxRules {
  const val MAX_MESSAGES = 30
  /** Messages older than this many days are dropped by [prune]. */
  const val DEFAULT_KEEP_DAYS = 7
  /** Cap on chats kept by [prune]; the least recent ones are dropped. */
  const val DEFAULT_MAX_CONVERSATIONS = 20
  private const val DAY_MS = 86_400_000L

  /**
   * Reconcile a fresh sighting into whatever was stored for the same chat.
   * New metadata wins when present; read state advances monotonically; the
   * history is deduped (sender + text + MINUTE + image) across both, ordered
   * by message time, and capped at [maxMessages].
   */
  fun merge(stored: ZapConversation?, incoming: ZapConversation, maxMessages: Int = MAX_MESSAGES): ZapConversation {
    // Stored messages come first, so a duplicate keeps the stored copy. Times match by whole
    // minute: 12:00:05 and 12:00:50 collapse, but 12:00:59 and 12:01:01 do not.
    val all = ((stored?.messages ?: emptyList()) + incoming.messages).distinctBy {
      listOf(it.sender, it.text, it.timeMs / 60_000L, it.image)
    }
    // Sorting before takeLast makes the cap drop the oldest messages.
    val merged = all.sortedBy { it.timeMs }.takeLast(maxMessages)
    return incoming.copy(
      waDigits = incoming.waDigits ?: stored?.waDigits,
      messages = merged,
      readUpToMs = maxOf(stored?.readUpToMs ?: 0L, incoming.readUpToMs),
    )
  }

  /** Drop messages older than [keepDays] before [nowMs], drop chats left empty,
   *  sort by recency, and cap the chat count at [maxConversations]. */
  fun prune(
    conversations: Collection<ZapConversation>,
    nowMs: Long,
    keepDays: Int = DEFAULT_KEEP_DAYS,
    maxConversations: Int = DEFAULT_MAX_CONVERSATIONS,
  ): List<ZapConversation> {
    // Int times Long is computed in Long, so 7 days is 604,800,000 ms. A message exactly at
    // keepAfter is kept.
    val keepAfter = nowMs - keepDays * DAY_MS
    return conversations
      .map { c ->
        c.copy(messages = c.messages.filter { it.timeMs >= keepAfter })
      }
      .filter { it.messages.isNotEmpty() }
      .sortedByDescending { it.lastTimeMs }
      .take(maxConversations)
  }
}
