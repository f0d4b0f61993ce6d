/*
 * Builds the reaction picker's choices from a fixed sixteen-entry palette whose spoken words are
 * Portuguese or English. Stored choices are looked up by plain emoji, so a skin tone is applied
 * only after selection; an already-toned stored emoji would not match.
 */
package io.dalnero.zap.core

object Reactions {
  /**
   * Only these emoji take a tone modifier; any other emoji is returned unchanged.
   */
  private val TONED = setOf("👍", "🙏", "👏", "💪", "👌", "🙌", "🤝")

  fun palette(pt: Boolean): List<Reaction> = listOf(
    Reaction("👍", if (pt) "Curtir" else "Like"),
    Reaction("❤️", if (pt) "Amei" else "Love"),
    Reaction("😂", "Haha"),
    Reaction("😮", if (pt) "Uau" else "Wow"),
    Reaction("😢", if (pt) "Triste" else "Sad"),
    Reaction("🙏", if (pt) "Obrigado" else "Thanks"),
    Reaction("👏", if (pt) "Palmas" else "Clap"),
    Reaction("🔥", if (pt) "Top" else "Fire"),
    Reaction("💪", if (pt) "Força" else "Strong"),
    Reaction("👌", if (pt) "Beleza" else "OK"),
    Reaction("🙌", if (pt) "Boa!" else "Yay"),
    Reaction("🤝", if (pt) "Fechado" else "Deal"),
    Reaction("😘", if (pt) "Beijo" else "Kiss"),
    Reaction("🎉", if (pt) "Parabéns" else "Congrats"),
    Reaction("🤔", if (pt) "Hum…" else "Hmm"),
    Reaction("✅", if (pt) "Feito" else "Done"),
  )

  fun defaults(pt: Boolean): List<Reaction> = palette(pt).take(6)

  fun withTone(reaction: Reaction, tone: SkinTone): Reaction {
    if (tone == SkinTone.DEFAULT || reaction.emoji !in TONED) return reaction
    return reaction.copy(emoji = reaction.emoji + tone.modifier)
  }

  fun chosen(stored: List<String>, tone: SkinTone, pt: Boolean): List<Reaction> {
    val available = palette(pt).associateBy { it.emoji }
    // Unknown and repeated stored emoji are dropped before the cap, so ["👍", "👍", "x"] yields a
    // single Like.
    val kept = stored.mapNotNull { available[it] }.distinct().take(MAX)
    // Falls back to the first six when nothing stored matches.
    return (kept.ifEmpty { defaults(pt) }).map { withTone(it, tone) }
  }

  const val MAX = 7
}
