package io.dalnero.zap.core

/**
 * The actions offered for a selected message. The options depend on the
 * message's content; [of] is a pure mapping from a message to its options.
 */
enum class MessageOption {
  PLAY_AUDIO,
  SEE_PHOTO,
  REPLY,
  REACT,
  READ_ALOUD,
  READ_FULL,
  SEND_PHOTO;

  companion object {
    /** Texts longer than this also offer [READ_FULL]. */
    const val SHOWN_CHARS = 84

    /**
     * Options come in the order added. REPLY and SEND_PHOTO are always present, so the list is
     * never empty.
     */
    fun of(message: ZapMessage): List<MessageOption> = buildList {
      val voice = message.voiceSeconds != null
      if (voice) add(PLAY_AUDIO)
      if (message.image != null) add(SEE_PHOTO)
      add(REPLY)
      if (message.sender != "") add(REACT)
      // Only plain text is read: not voice notes, blank text or the photo placeholder.
      val readable = !(message.text.isBlank() || voice || message.text == "📷 Foto")
      if (readable) add(READ_ALOUD)
      // A readable 85-character text gets READ_ALOUD and READ_FULL. An 84-character one gets only
      // READ_ALOUD.
      if (readable && message.text.length > SHOWN_CHARS) add(READ_FULL)
      add(SEND_PHOTO)
    }
  }
}
