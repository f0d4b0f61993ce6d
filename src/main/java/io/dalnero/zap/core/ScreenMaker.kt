/*
 * Turns the current Step, the selected index and the service Status into one Screen value for the
 * lens, keeping no state between calls beyond the text and reach given at construction. make
 * switches over every kind of Step. Cards are built by a local card helper that fits the rows to
 * the lens height and moves the visible window to follow the selection. Pictures are built by
 * picture, which carries a fallback card. Chats being read go to thread and briefs go to brief,
 * while shared helpers turn messages, notes, outcomes and times into the short lines shown in rows
 * and subtitles.
 */
package io.dalnero.zap.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Draws every [Step] as a [Screen]. A card's rows are the choices [ComposeFlow.choiceCount]
 * counts, in the order [ComposeFlow.tap] reads them, with the row at `selected` marked; a chat
 * being read is a reader, and photos are pictures with a card for when the photo is gone.
 *
 * [reachCalibration] is the part of the lens height to fill, in pixels (null: all of it). It
 * bounds how many rows a card shows at once; the rows shown follow the selected one.
 */
class ScreenMaker(
    private val text: ZapText,
    private val reachCalibration: Int? = null,
) {

    /** What the service knows beyond the step, told by lines over the screens. */
    data class Status(
        val ttsProblem: Boolean,
        val notificationAccessGranted: Boolean,
        /** True until the wearer has decided on AI. */
        val aiUndecided: Boolean,
    )

    /**
     * selected is an index into the full row list of a card, not into the visible slice. The chat
     * reader uses it to mark a message instead.
     */
    fun make(step: Step, selected: Int, status: Status): Screen {
        // Trouble with speech output is told at the foot of every screen.
        val trouble = if (status.ttsProblem) voiceTrouble() else null

        /**
         * Every card's footer is replaced by the speech trouble line when there is one. The room
         * left for rows shrinks by one line for a subtitle and by one for a footer.
         */
        fun card(title: String, rows: List<Row>, subtitle: String? = null, footer: String? = null): Screen.Card {
            val foot = trouble ?: footer
            // With no calibration, a subtitle and a footer: 640 - 72 - 40 - 40 = 488 px, and 488 /
            // 64 gives 7 rows. With neither a subtitle nor a footer, 568 / 64 gives 8 rows.
            val room = (reachCalibration ?: LENS_HEIGHT_PX) - TITLE_PX -
                (if (subtitle != null) LINE_PX else 0) - (if (foot != null) LINE_PX else 0)
            // At least one row shows, even when the calibration leaves less room than one row
            // needs.
            val shown = maxOf(1, room / ROW_PX)
            // The window scrolls only as far as it must to keep the selected row in it.
            val first = (selected - shown + 1).coerceIn(0, maxOf(0, rows.size - shown))
            // Rows are marked before slicing, so the flag follows the absolute index; a selected
            // index past the end marks nothing.
            val marked = rows.mapIndexed { i, row -> row.copy(selected = i == selected) }
            return Screen.Card(title, marked.drop(first).take(shown), subtitle, footer = foot)
        }

        /**
         * The missing card stands in when the photo can't be shown. It keeps the title, and its
         * foot holds only the trouble line, never the picture's hint.
         */
        fun picture(key: String, title: String, caption: String?, footer: String?) = Screen.Picture(
            photoKey = key,
            title = title,
            caption = caption,
            footer = trouble ?: footer,
            missing = Screen.Card(title, listOf(Row(text.photoGone, tone = Tone.ALERT)), footer = trouble),
        )

        return when (step) {
            is Step.Inbox -> card(
                title = text.inboxTitle,
                rows = listOf(Row(text.newMessage)) +
                    (if (step.digest) listOf(Row(text.digestRow)) else emptyList()) +
                    step.conversations.map { chatRow(it) },
                subtitle = when {
                    // Missing notification access is reported ahead of an empty inbox when both
                    // apply.
                    !status.notificationAccessGranted -> text.noAccess
                    step.conversations.isEmpty() -> text.emptyInbox
                    else -> null
                },
                footer = if (status.aiUndecided) text.aiHint else null,
            )
            is Step.Thread -> {
                // A chat in reading mode becomes a reader instead of a card, so card's row window
                // does not apply to it.
                if (step.reading) return thread(step.conversation, selected, trouble)
                val message = step.message
                // With no message chosen, the card shows only the chat title and no rows. With a
                // message chosen, it shows that message's options as rows and its cut text as the
                // subtitle.
                card(
                    title = message?.let { senderLabel(it) } ?: step.conversation.title,
                    rows = message?.let { m -> MessageOption.of(m).map { Row(optionLine(it)) } }.orEmpty(),
                    subtitle = message?.let { cut(line(it), MessageOption.SHOWN_CHARS) },
                )
            }
            is Step.Read -> {
                val message = step.message
                // The text is split into chunks of 4096 characters, at most 40_000 / 4096 - 1 = 8
                // of them, so the header plus prose stays under MAX_CHARS: 32_768 characters at
                // most. The key includes the message time, so reading another message in the same
                // chat gives a new key.
                Screen.Reader(
                    title = step.conversation.title,
                    segments = message?.let { m ->
                        listOf(Segment(Segment.Kind.HEADER, "${senderLabel(m)} · ${clock(m.timeMs)}", false)) +
                            line(m).chunked(SEGMENT_CHARS).take(MAX_CHARS / SEGMENT_CHARS - 1)
                                .map { Segment(Segment.Kind.PROSE, it, false) }
                    } ?: listOf(Segment(Segment.Kind.ASIDE, text.emptyChat, false)),
                    footer = trouble ?: text.listenAgain,
                    contentKey = "read:${step.conversation.key}:${message?.timeMs}".take(KEY_CHARS),
                )
            }
            is Step.React -> card(
                title = text.reactTitle(
                    step.conversation.newestFirst().getOrNull(step.focus)?.let { senderLabel(it) }
                        ?: step.conversation.title,
                ),
                rows = step.reactions.map { Row("${it.emoji} ${it.word}") },
            )
            is Step.Audio -> card(
                title = text.hearAudios(step.conversation.voiceNotes.size),
                rows = listOf(
                    Row(
                        text = when {
                            // The row offers play while nothing is playing, stop once playback has
                            // started, and loading in between. A note replaces the sender line and
                            // turns the row into an alert.
                            !step.playing -> text.playAudio
                            step.started -> text.stopAudio
                            else -> text.loadingAudio
                        },
                        sub = step.note?.let { noteLine(it, null) }
                            ?: "${senderLabel(step.message)} · ${text.voiceRow(step.message.voiceSeconds)}",
                        tone = if (step.note != null) Tone.ALERT else Tone.NORMAL,
                    ),
                ),
                subtitle = step.conversation.title,
            )
            is Step.Photo -> picture(
                key = step.message.image ?: "",
                title = text.seePhotos(step.conversation.photos.size),
                caption = listOfNotNull(
                    senderLabel(step.message),
                    step.message.text.takeUnless { it.isBlank() || it == PHOTO_BODY },
                ).joinToString(": "),
                footer = null,
            )
            is Step.PhotoOffer -> picture(
                key = step.photo,
                title = text.photoOffer,
                caption = step.choices.getOrNull(step.index)?.let { text.sendTo(it.name) } ?: text.otherPerson,
                footer = text.photoOfferHint,
            )
            is Step.ChoosePhoto -> picture(
                key = step.photo,
                title = if (step.previousPhoto != null) text.changePhoto else text.attachPhoto,
                caption = listOfNotNull(text.to(step.recipient.name), source(step.photo)).joinToString(" · "),
                footer = text.photoOfferHint,
            )
            is Step.AttachFrom -> card(
                title = text.attachFrom,
                rows = listOf(Row(text.camera, sub = text.cameraHint), Row(text.gallery, sub = text.galleryHint)),
                subtitle = text.to(step.recipient.name),
            )
            is Step.NewMessage -> card(
                title = text.newMessage,
                rows = listOf(Row(text.sayName)) + step.recent.map { Row(it.name, sub = contactHint(it)) },
                subtitle = if (step.recent.isEmpty()) text.noRecent else null,
                footer = if (step.recent.isEmpty()) text.emptyPeople else null,
            )
            is Step.Brief -> brief(step, ::card)
            is Step.Digest -> {
                // Only a ready digest adds the listen row and the count footer.
                val ready = (step.state as? DigestState.Ready)?.digest
                card(
                    title = text.digestTitle,
                    rows = step.items.map { Row(it.title, sub = it.line) } +
                        (if (ready != null) listOf(Row(text.listenBrief)) else emptyList()),
                    subtitle = when (val state = step.state) {
                        DigestState.Empty -> text.digestEmpty
                        DigestState.Loading -> text.digestLoading
                        is DigestState.Ready -> state.digest.summary
                        is DigestState.Failed -> text.briefError(state.error)
                    },
                    footer = ready?.let { text.digestCount(it.chats, it.messages) },
                )
            }
            is Step.Listening -> card(
                title = step.recipient?.let { text.to(it.name) } ?: text.newMessage,
                rows = emptyList(),
                subtitle = step.partial.ifBlank {
                    // A partial transcript is shown as it arrives. Before any words, the prompt
                    // asks for a name, then for a caption if a photo is attached, and otherwise
                    // for the message.
                    when {
                        step.recipient == null -> text.sayName
                        step.photo != null -> text.sayCaptionNow
                        else -> text.speak
                    }
                },
                footer = text.listening,
            )
            is Step.Snapping -> card(text.to(step.recipient.name), emptyList(), subtitle = text.takingPhoto)
            is Step.Pick -> card(
                title = text.pickTitle(step.spoken),
                rows = step.choices.map { Row(it.name, sub = contactHint(it)) } + Row(text.sayNameAgain),
            )
            is Step.Review -> card(
                title = text.to(step.recipient.name),
                // In the order of ComposeFlow's REVIEW_ rows: send, listen, redo, photo.
                rows = listOf(
                    Row(text.send),
                    Row(text.listen),
                    Row(if (step.body.isBlank() && step.photo != null) text.sayCaption else text.redo),
                    Row(
                        if (step.photo == null) text.attachPhoto else text.changePhoto,
                        sub = step.photo?.let { attached(it) },
                    ),
                ),
                subtitle = step.body.ifBlank { null },
            )
            is Step.Sending -> card(
                title = text.to(step.recipient.name),
                rows = emptyList(),
                subtitle = step.body.ifBlank { null } ?: step.photo?.let { attached(it) },
                footer = text.sending,
            )
            is Step.Done -> {
                // A note outranks the outcome as the main line. When neither exists, the row shows
                // only the next action and has no second line.
                val line = step.note?.let { noteLine(it, step.spoken) } ?: step.outcome?.let { outcomeLine(it) }
                val next = if (step.canRetry) text.tryAgain else text.backToChats
                // Only SENT and WAITING_FOR_UNLOCK with no note use the normal tone; everything
                // else is an alert, even a missing outcome.
                val fine = step.note == null &&
                    (step.outcome == SendOutcome.SENT || step.outcome == SendOutcome.WAITING_FOR_UNLOCK)
                card(
                    title = step.recipient?.let { text.to(it.name) } ?: text.appTitle,
                    rows = listOf(
                        Row(line ?: next, sub = next.takeIf { line != null }, tone = if (fine) Tone.NORMAL else Tone.ALERT),
                    ),
                    subtitle = step.body ?: step.photo?.let { attached(it) },
                )
            }
        }
    }

    /** Who wrote [message]: its sender, or [ZapText.me] for the wearer's own (sender ""). */
    fun senderLabel(message: ZapMessage): String = if (message.sender == "") text.me else message.sender

    /** A chat as a reader: its messages oldest first, as many of the newest as the reader holds. */
    private fun thread(chat: ZapConversation, selected: Int, trouble: String?): Screen.Reader {
        // asReversed gives an oldest-first view over the list from newestFirst.
        val messages = chat.newestFirst().asReversed()
        // Row 0 is reply; row n is the n-th newest message.
        val chosen = messages.size - selected
        var start = messages.size
        // Counting starts with one segment, and the length of the "earlier" text, reserved for the
        // aside that may open the reader.
        var segments = 1
        var chars = text.earlier.length
        // Walks back from the newest message, charging each one two segments (a header at most,
        // plus its prose) and the length of its label and shown text. The first message that would
        // pass 240 segments or 40_000 characters stops the walk, so at most 119 messages show.
        while (start > 0) {
            val m = messages[start - 1]
            val size = senderLabel(m).length + shown(m).length
            if (segments + 2 > MAX_SEGMENTS || chars + size > MAX_CHARS) break
            segments += 2
            chars += size
            start--
        }
        val content = mutableListOf<Segment>()
        // The aside appears only when older messages were left out.
        if (start > 0) content += Segment(Segment.Kind.ASIDE, text.earlier, false)
        for (i in start until messages.size) {
            val m = messages[i]
            // The sender heads each run of their messages.
            if (i == start || messages[i - 1].sender != m.sender)
                content += Segment(Segment.Kind.HEADER, senderLabel(m), false)
            // Only the prose of the chosen message is marked; headers never are.
            content += Segment(Segment.Kind.PROSE, shown(m), i == chosen)
        }
        // An empty chat still gets one segment, which says so.
        if (content.isEmpty()) content += Segment(Segment.Kind.ASIDE, text.emptyChat, false)
        // The subtitle names the reply action while row 0 is selected, and otherwise gives the
        // chat hint. The key has no message part, so it stays the same while the selection moves.
        return Screen.Reader(
            title = chat.title,
            segments = content,
            footer = trouble ?: text.readerFooter(chat.photos.isNotEmpty()),
            subtitle = if (selected == 0) text.replyRow else text.chatHint,
            contentKey = "chat:${chat.key}".take(KEY_CHARS),
        )
    }

    /**
     * card arrives as a function value of the local helper, which has no default arguments, so all
     * four arguments are passed, nulls included.
     */
    private fun brief(
        step: Step.Brief,
        card: (String, List<Row>, String?, String?) -> Screen.Card,
    ): Screen.Card {
        val chat = step.conversation
        // Rows follow step.choices() one to one, so row i is choice i. The done marks and saved
        // places change only each row's wording.
        val rows = step.choices().map { choice ->
            Row(
                when (choice) {
                    is BriefChoice.SendReply -> text.quickReply(choice.text)
                    BriefChoice.Dictate -> text.dictate
                    is BriefChoice.Calendar -> text.calendar(
                        "${choice.event.title} · ${moment(choice.event.startMs)}",
                        BriefDone.CALENDAR in step.done,
                    )
                    is BriefChoice.Remind -> text.remind(choice.minutes, BriefDone.REMIND in step.done)
                    is BriefChoice.Task -> text.task(
                        choice.task.text,
                        choice.task.atMs?.let { moment(it) },
                        BriefDone.TASK in step.done,
                    )
                    is BriefChoice.Map -> text.openMap(choice.place.name)
                    is BriefChoice.SavePlace ->
                        text.savePlace(choice.place.name, choice.place.address in step.savedPlaces)
                    BriefChoice.Listen -> text.listenBrief
                    BriefChoice.SeeMessages -> text.seeMessages(chat.messages.size)
                },
            )
        }
        // An action failure takes the footer in every state, ahead of the Ready count of voice
        // notes left out.
        val failed = if (step.failed) text.actionFailed else null
        return when (val state = step.state) {
            BriefState.Loading -> {
                // While loading, the subtitle counts the messages the brief will cover, split into
                // text and voice: 7 messages with 2 voice notes give 5 and 2.
                val messages = BriefRules.messagesFor(chat)
                val voice = messages.count { it.voiceSeconds != null }
                card(chat.title, rows, text.briefLoading(messages.size - voice, voice), failed)
            }
            is BriefState.Ready -> card(
                text.briefTitle(state.brief.messages, state.brief.voiceHeard),
                rows,
                state.brief.summary,
                failed ?: state.brief.voiceMissing.takeIf { it > 0 }?.let { text.voiceLeftOut(it) },
            )
            is BriefState.Failed -> card(text.briefFailedTitle, rows, text.briefError(state.error), failed)
        }
    }

    private fun chatRow(chat: ZapConversation): Row {
        val last = chat.last
        // The badge counts unread messages as BriefRules reckons them and is left out at zero.
        val unread = BriefRules.unreadOf(chat).size
        // The sender prefix appears for groups and for the wearer's own last message. Other chats
        // show only the message line, cut to SHOWN_CHARS.
        return Row(
            text = chat.title,
            sub = last?.let { m ->
                cut(if (chat.isGroup || m.sender == "") "${senderLabel(m)}: ${line(m)}" else line(m), MessageOption.SHOWN_CHARS)
            },
            badge = if (unread > 0) unread.toString() else null,
            trail = listOfNotNull(last?.let { clock(it.timeMs) }),
        )
    }

    /**
     * This when has no else branch, so every MessageOption needs its own label here or the code
     * doesn't compile.
     */
    private fun optionLine(option: MessageOption) = when (option) {
        MessageOption.PLAY_AUDIO -> text.playThisAudio
        MessageOption.SEE_PHOTO -> text.seeThisPhoto
        MessageOption.REPLY -> text.replyRow
        MessageOption.REACT -> text.react
        MessageOption.READ_ALOUD -> text.readAloud
        MessageOption.READ_FULL -> text.readFull
        MessageOption.SEND_PHOTO -> text.sendPhoto
    }

    /**
     * spoken is used only for NO_CONTACT, to name who was not found; a null spoken gives an empty
     * name.
     */
    private fun noteLine(note: Note, spoken: String?) = when (note) {
        Note.NO_SPEECH -> text.noSpeech
        Note.SPEECH_UNAVAILABLE -> voiceTrouble()
        Note.NO_CONTACT -> text.noContact(spoken.orEmpty())
        Note.NO_NUMBER -> text.noNumber
        Note.REPLY_ON_PHONE -> text.replyOnPhone
        Note.NO_PHOTOS -> text.noPhotos
        Note.CAMERA_FAILED -> text.cameraFailed
        Note.NO_AUDIO_ACCESS -> text.noAudioAccess
        Note.AUDIO_NOT_FOUND -> text.audioNotFound
        Note.NO_HEADPHONES -> text.noHeadphones
        Note.AUDIO_PLAY_FAILED -> text.audioPlayFailed
    }

    /**
     * Each outcome gets its own line; the card's tone is decided separately in the Done branch.
     */
    private fun outcomeLine(outcome: SendOutcome) = when (outcome) {
        SendOutcome.SENT -> text.sent
        SendOutcome.OPENED_FOR_THUMB -> text.openedForThumb
        SendOutcome.HELPER_OFF -> text.helperOff
        SendOutcome.WAITING_FOR_UNLOCK -> text.waitingUnlock
        SendOutcome.NOT_INSTALLED -> text.notInstalled
        SendOutcome.FAILED -> text.failed
    }

    /**
     * The speech problem and its help text are joined with the middle dot used as a separator
     * elsewhere on the cards.
     */
    private fun voiceTrouble() = "${text.speechUnavailable} · ${text.voiceHelp}"

    /** A message's words: the voice note's length for a voice note. */
    private fun line(message: ZapMessage) =
        if (message.voiceSeconds != null) text.voiceRow(message.voiceSeconds) else message.text

    /** A message as the chat shows it, cut where the message options offer to read it whole. */
    private fun shown(message: ZapMessage) = cut(line(message), MessageOption.SHOWN_CHARS)

    /**
     * For max 10, a 14-character text keeps 9 characters, drops trailing spaces and adds the
     * ellipsis, so the result never exceeds max. Text at or under max is returned unchanged.
     */
    private fun cut(value: String, max: Int) = if (value.length <= max) value else value.take(max - 1).trimEnd() + "…"

    /**
     * Returns the video line for video keys and the photo line for all others.
     */
    private fun attached(photo: String) = if (GalleryKey.isVideo(photo)) text.videoAttached else text.photoAttached

    /** Where a gallery photo comes from, and whether it is a video. */
    private fun source(photo: String) = GalleryKey.parse(photo)?.let { key ->
        listOfNotNull(if (key.fromGlasses) text.fromGlasses else text.fromPhone, text.video.takeIf { key.video })
            .joinToString(" · ")
    }

    /** A contact's line under its name: a recent chat, or the end of its number. */
    private fun contactHint(contact: ZapContact) =
        if (contact.conversationKey != null) text.fromChat
        else text.numberHint(contact.waIds.firstOrNull() ?: contact.phones.firstOrNull())

    /** The time of a message: the hour today, "yesterday", else the day. */
    private fun clock(timeMs: Long): String {
        // Days are compared in the system zone, so a message from late yesterday reads as
        // yesterday even when it is less than 24 hours old.
        val zone = ZoneId.systemDefault()
        val at = Instant.ofEpochMilli(timeMs).atZone(zone)
        val today = LocalDate.now(zone)
        return when (at.toLocalDate()) {
            // HOUR has no leading zero on the hour: 9:05, 14:30.
            today -> at.format(HOUR)
            today.minusDays(1) -> text.yesterday
            else -> at.format(DAY)
        }
    }

    /** A time ahead, as a brief offers it: "today 14:00", "tomorrow 9:30", else the day and hour. */
    private fun moment(timeMs: Long): String {
        // Uses the same day test as clock, looking ahead instead. A time two or more days away
        // shows the day number, the abbreviated month and the hour.
        val zone = ZoneId.systemDefault()
        val at = Instant.ofEpochMilli(timeMs).atZone(zone)
        val today = LocalDate.now(zone)
        return when (at.toLocalDate()) {
            today -> "${text.today} ${at.format(HOUR)}"
            today.plusDays(1) -> "${text.tomorrow} ${at.format(HOUR)}"
            else -> "${at.format(DAY)} ${at.format(HOUR)}"
        }
    }

    private companion object {
        /** The body of a photo sent without a caption. */
        const val PHOTO_BODY = "📷 Foto"

        // The lens the reach is measured on, and what a card's parts take of it.
        const val LENS_HEIGHT_PX = 640
        /**
         * The fixed costs of a card: its title, each optional subtitle or footer line, and each
         * row. card divides whatever remains of the lens height by ROW_PX.
         */
        const val TITLE_PX = 72
        const val LINE_PX = 40
        const val ROW_PX = 64

        // The reader's limits.
        const val MAX_SEGMENTS = 240
        /**
         * Read splits text into chunks of SEGMENT_CHARS; thread's walk stops before MAX_SEGMENTS
         * or MAX_CHARS; content keys are cut to KEY_CHARS.
         */
        const val SEGMENT_CHARS = 4096
        const val MAX_CHARS = 40_000
        const val KEY_CHARS = 128

        /**
         * These formatters use the default locale, so month abbreviations follow the device
         * language.
         */
        val HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM")
    }
}
