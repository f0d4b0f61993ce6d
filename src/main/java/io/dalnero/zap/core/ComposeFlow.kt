package io.dalnero.zap.core

/** The conversation's messages, newest first. */
fun ZapConversation.newestFirst(): List<ZapMessage> =
    messages.sortedByDescending { it.timeMs }

/** The notes treated as retryable. */
internal val RETRYABLE: Set<Note> = setOf(Note.NO_SPEECH, Note.NO_CONTACT, Note.SPEECH_UNAVAILABLE)

/**
 * The compose flow as a pure state machine: the only mutable things are which
 * step is showing and which choice is lit.
 *
 * Input is [move] to scroll, [tap] to advance and [back] to step out.
 */
/**
 * [directory] is read each time it is needed rather than once, so a phone book
 * that becomes available later is still seen.
 */
class ComposeFlow(
    private val directory: () -> List<ZapContact>,
    private val recentPeople: () -> List<ZapContact> = { emptyList() },
    private val defaultCountryCode: String = PhoneNumbers.BRAZIL,
    private val gallery: () -> List<String> = { emptyList() },
    /** Whether a chat worth briefing opens onto a summary instead of its transcript. */
    private val briefs: () -> Boolean = { false },
    /** The chats with messages from today, with those messages, for the day summary.
     * Read afresh each time it is asked for. */
    private val today: (List<ZapConversation>) -> List<Pair<ZapConversation, List<ZapMessage>>> = { emptyList() },
    /** The reactions offered, read afresh where they are used. */
    private val reactions: () -> List<Reaction> = { Reactions.defaults(true) },
) {

    /** What is on screen right now. */
    var step: Step = Step.Inbox(emptyList())
        private set

    /** The currently highlighted choice. */
    var selected: Int = 0
        private set

    /** The conversations last handed to [open] or [refresh]. */
    private var conversations: List<ZapConversation> = emptyList()

    /** The step Back returns to from the screens that lead back to it. */
    private var base: Step = Step.Inbox(emptyList())

    /**
     * Briefs already made, keyed by conversation, with the last message time of
     * the conversation they were made for.
     */
    private val briefCache = mutableMapOf<String, Pair<Long, Brief>>()

    /**
     * Offers to send [photo] on. Returns false when the current step does not
     * allow interrupting it.
     */
    fun offerPhoto(photo: String, recent: List<Recipient>): Boolean {
        // Only these steps may be covered by the offer; listening, sending, reviewing and the like
        // return false and keep their step.
        val offered = when (val s = step) {
            is Step.Inbox, is Step.Thread, is Step.Read, is Step.Photo, is Step.Audio,
            is Step.Done, is Step.Brief, is Step.Digest -> s
            else -> return false
        }
        // Only a one-to-one chat with a WhatsApp number gives a sender to offer first.
        val sender = (offered as? Step.Thread)?.conversation
            ?.takeUnless { it.isGroup || it.waDigits == null }
            ?.recipient()
        // The person of the open chat first, then people already written to.
        val choices = (listOfNotNull(sender) + recent.filter { it.digits != null })
            .distinctBy { it.digits }
            .take(3)
        go(
            Step.PhotoOffer(
                photo = photo,
                choices = choices,
                returnTo = offered,
                returnSelected = selected,
            ),
        )
        return true
    }

    /** Opens the home screen over what is already in the inbox. */
    fun open(inbox: List<ZapConversation>): List<Effect> {
        // A photo carried from an unfinished offer is dropped when the inbox is reopened.
        carryPhoto = null
        conversations = inbox
        go(home(), asBase = true)
        return emptyList()
    }

    /**
     * New chats arrived. Replaces what the inbox is showing without disturbing
     * anything else you were doing, and moves the cursor only if it would
     * otherwise fall off the end of the list.
     */
    fun refresh(inbox: List<ZapConversation>) {
        conversations = inbox
        val current = step
        if (current is Step.Inbox) {
            val keep = selected
            step = home()
            selected = keep.coerceIn(0, maxOf(0, choiceCount() - 1))
            base = step
            return
        }
        // An open thread takes in the messages that arrived while it was showing.
        if (current is Step.Thread) {
            val fresh = inbox.firstOrNull { it.key == current.conversation.key } ?: return
            // Negative when the fresh conversation holds fewer messages than the one showing.
            val added = fresh.messages.size - current.conversation.messages.size
            step = current.copy(
                conversation = fresh,
                focus = if (current.reading) current.focus
                        else (current.focus + added.coerceAtLeast(0)).coerceIn(0, maxOf(0, fresh.messages.size - 1)),
            )
            // While you are reading, the cursor names a place in a list, and that
            // list has grown underneath it.
            if (current.reading && selected > 0)
                // Row 0 is the reply row and stays put; rows 1 and up are messages newest first,
                // so new arrivals push the row under the cursor down. For example, with the cursor
                // on row 2 and 3 new messages, it lands on row 5. The upper bound is messages.size
                // because reading shows one row more than there are messages.
                selected = (selected + added.coerceAtLeast(0)).coerceIn(0, fresh.messages.size)
            if (current.reading) base = step
            return
        }
        if (current is Step.Audio) {
            val fresh = inbox.firstOrNull { it.key == current.conversation.key } ?: return
            // Find this note again rather than trust the index.
            val still = fresh.voiceNotes
                .indexOfFirst { it.timeMs == current.message.timeMs && it.sender == current.message.sender }
            // When the note is gone, the step is left as it was, old conversation included.
            if (still >= 0) step = current.copy(conversation = fresh, index = still)
            return
        }
        if (current is Step.Brief) {
            val fresh = inbox.firstOrNull { it.key == current.conversation.key } ?: return
            // Keep the read horizon of the brief that is showing.
            step = current.copy(conversation = fresh.copy(readUpToMs = current.conversation.readUpToMs))
            selected = selected.coerceIn(0, maxOf(0, choiceCount() - 1))
            base = step
            return
        }
        if (current is Step.Photo) {
            val fresh = inbox.firstOrNull { it.key == current.conversation.key } ?: return
            val stays = fresh.photos.indexOfFirst { it.image == current.message.image }
            // Relocated by image rather than index; if the photo is gone the step is left
            // untouched.
            if (stays >= 0) step = Step.Photo(fresh, stays)
            return
        }
    }

    fun choiceCount(): Int {
        val current = step
        if (current is Step.Inbox)
            return current.head + current.conversations.size
        if (current is Step.Digest)
            return current.choices
        if (current is Step.Thread)
            // While reading: reply first, then each message.
            return if (current.reading) current.conversation.messages.size + 1
                   else current.message?.let { MessageOption.of(it).size } ?: 0
        if (current is Step.Read) return 0
        if (current is Step.Brief) return current.choices().size
        if (current is Step.React) return current.reactions.size
        if (current is Step.Photo) return current.conversation.photos.size
        if (current is Step.Audio) return 1
        if (current is Step.ChoosePhoto) return current.photos.size
        // The people you could send it to, then someone else.
        if (current is Step.PhotoOffer) return current.choices.size + 1
        if (current is Step.AttachFrom)
            return ATTACH_CHOICES // Take a new one, or choose one already taken.
        if (current is Step.NewMessage)
            return current.recent.size + 1 // speak a name, then recent people.
        if (current is Step.Pick) return current.choices.size + 1 // then "not them".
        if (current is Step.Review) return REVIEW_CHOICES // send, listen, redo, send a photo.
        if (current is Step.Done) return 1 // try again.
        return 0 // Listening, sending, snapping: silent and speechless.
    }

    /** Scrolls by [delta]. */
    fun move(delta: Int): List<Effect> {
        val audio = step as? Step.Audio
        if (audio != null) {
            // Moving within the same note does nothing. Moving away clears the playing flag and
            // any failure note.
            val next = (audio.index + delta).coerceIn(0, audio.conversation.voiceNotes.size - 1)
            if (next == audio.index) return emptyList()
            step = audio.copy(index = next, playing = false, note = null)
            // Moving to another note stops the one playing.
            return if (audio.playing) listOf(Effect.StopAudio) else emptyList()
        }
        val photo = step as? Step.Photo
        if (photo != null) {
            step = photo.copy(
                index = (photo.index + delta).coerceIn(0, photo.conversation.photos.size - 1),
            )
            return emptyList()
        }
        val offer = step as? Step.PhotoOffer
        if (offer != null) {
            // The offer keeps its own index instead of selected. The extra position at
            // choices.size is "someone else".
            step = offer.copy(index = (offer.index + delta).coerceIn(0, offer.choices.size))
            return emptyList()
        }
        val pick = step as? Step.ChoosePhoto
        if (pick != null) {
            step = pick.copy(index = (pick.index + delta).coerceIn(0, pick.photos.size - 1))
            return emptyList()
        }

        val count = choiceCount()
        // The thread while reading clamps, while every other list wraps with floorMod. For
        // example, with 4 rows, 3 + 1 goes to 0 and 0 - 1 goes to 3.
        if (step.let { it is Step.Thread && it.reading }) {
            // Reading a chat scrolls without wrapping around.
            selected = (selected + delta).coerceIn(0, maxOf(0, count - 1))
            return emptyList()
        }
        if (count > 0) selected = Math.floorMod(selected + delta, count)
        return emptyList()
    }

    /** Confirms the highlighted choice. */
    fun tap(): List<Effect> {
        val current = step
        if (current is Step.Inbox) {
            if (selected == 0) {
                go(Step.NewMessage(recentPeople()), asBase = true)
                return emptyList()
            }
            // The day summary row exists only when the inbox was built with briefs on, which puts
            // it at row 1.
            if (current.digest && selected == 1) return summarizeDay()
            // Rows before head are the fixed entries, so conversation i sits at row head + i. Out
            // of range gives no effect.
            return current.conversations.getOrNull(selected - current.head)
                ?.let { openChat(it) }
                ?: emptyList()
        }
        if (current is Step.Digest) {
            val item = current.items.getOrNull(selected)
            if (item != null) {
                val chat = conversations.firstOrNull { it.key == item.chatKey } ?: return emptyList()
                // Speech is stopped before the chat opens, so the summary does not run on over it.
                return listOf(Effect.StopSpeaking) + openChat(chat)
            }
            // The row after the digest items speaks the whole summary, once it is ready.
            if (selected == current.items.size) {
                val ready = current.state as? DigestState.Ready ?: return emptyList()
                return listOf(Effect.SpeakText(ready.digest.summary))
            }
            return emptyList()
        }
        if (current is Step.Brief) {
            return when (val choice = current.choices().getOrNull(selected)) {
                is BriefChoice.SendReply ->
                    listOf(Effect.StopSpeaking) + review(current.conversation.recipient(), choice.text)
                BriefChoice.Dictate -> reply(current.conversation)
                is BriefChoice.Calendar ->
                    if (BriefDone.CALENDAR in current.done) emptyList()
                    else listOf(Effect.AddToCalendar(choice.event, current.conversation.title))
                is BriefChoice.Remind ->
                    if (BriefDone.REMIND in current.done) emptyList()
                    else listOf(Effect.RemindToReply(current.conversation, choice.minutes))
                is BriefChoice.Task ->
                    if (BriefDone.TASK in current.done) emptyList()
                    else listOf(Effect.ScheduleTask(choice.task, current.conversation, BriefRules.TASK_LATER_MINUTES))
                is BriefChoice.Map ->
                    listOf(Effect.StopSpeaking, Effect.OpenMap(choice.place, current.conversation.title))
                is BriefChoice.SavePlace ->
                    if (choice.place.address in current.savedPlaces) emptyList()
                    else listOf(Effect.SavePlace(choice.place, current.conversation.title))
                BriefChoice.Listen ->
                    (current.state as? BriefState.Ready)
                        ?.let { listOf(Effect.SpeakText(it.brief.summary)) }
                        ?: emptyList()
                BriefChoice.SeeMessages -> {
                    go(Step.Thread(current.conversation), asBase = true)
                    // Set after go, which zeroes the cursor. Row 1 is the newest message, and row
                    // 0 the reply row when there are none.
                    selected = if (current.conversation.messages.isNotEmpty()) 1 else 0
                    listOf(Effect.StopSpeaking)
                }
                null -> emptyList()
            }
        }
        if (current is Step.React) {
            val reaction = current.reactions.getOrNull(selected) ?: return emptyList()
            val chat = current.conversation
            // A chat that cannot be replied to ends on a Done note from reply rather than sending
            // a reaction.
            return if (!chat.canReply) reply(chat) else send(chat.recipient(), reaction.emoji)
        }
        if (current is Step.Thread) {
            if (current.reading) {
                // With no messages, any row replies.
                if (selected != 0 && current.conversation.messages.isNotEmpty()) {
                    // Row 0 is reply, so message rows are offset by one.
                    go(current.copy(reading = false, focus = selected - 1))
                    return listOf(Effect.StopSpeaking)
                }
                return reply(current.conversation)
            }
            val message = current.message ?: return emptyList()
            return when (MessageOption.of(message).getOrNull(selected)) {
                null -> emptyList()
                MessageOption.PLAY_AUDIO -> {
                    val audio = Step.Audio(
                        current.conversation,
                        current.conversation.voiceNotes.indexOf(message).coerceAtLeast(0),
                        playing = true,
                    )
                    go(audio)
                    listOf(Effect.StopSpeaking, Effect.PlayAudio(audio.message, current.conversation.key))
                }
                MessageOption.SEE_PHOTO -> {
                    go(Step.Photo(current.conversation, current.conversation.photos.indexOf(message).coerceAtLeast(0)))
                    listOf(Effect.StopSpeaking)
                }
                MessageOption.READ_ALOUD -> listOf(Effect.SpeakMessage(message))
                MessageOption.READ_FULL -> {
                    go(Step.Read(current.conversation, current.focus))
                    emptyList()
                }
                MessageOption.REPLY -> reply(current.conversation)
                MessageOption.REACT -> {
                    if (!current.conversation.canReply) return reply(current.conversation)
                    go(Step.React(current.conversation, current.focus, reactions()))
                    listOf(Effect.StopSpeaking)
                }
                MessageOption.SEND_PHOTO -> attachFrom(current.conversation.recipient(), "", null)
            }
        }
        if (current is Step.Read) {
            val message = current.message ?: return emptyList()
            return listOf(Effect.SpeakMessage(message))
        }
        if (current is Step.NewMessage) {
            if (selected == 0) return listen(null)
            return choose(current.recent[selected - 1])
        }
        if (current is Step.Pick) {
            if (selected < current.choices.size) return choose(current.choices[selected])
            return listen(null)
        }
        if (current is Step.Review) {
            return when (selected) {
                REVIEW_SEND -> send(current.recipient, current.body, current.photo)
                REVIEW_LISTEN -> listOf(Effect.SpeakDraft(current.recipient, current.body))
                REVIEW_PHOTO ->
                    listOf(Effect.StopSpeaking) + attachFrom(current.recipient, current.body, current.photo)
                else -> listOf(Effect.StopSpeaking) + listen(current.recipient, current.photo)
            }
        }
        if (current is Step.ChoosePhoto)
            return review(current.recipient, current.body, current.photo)
        if (current is Step.PhotoOffer) {
            // An index of choices.size finds nothing here and falls through to choosing someone
            // else.
            current.choices.getOrNull(current.index)?.let { return review(it, "", current.photo) }
            // Someone else: keep the photo while a recipient is chosen.
            carryPhoto = current.photo
            // Not made the base, so Back from later screens returns to whatever base was before
            // the offer.
            go(Step.NewMessage(recentPeople()))
            return emptyList()
        }
        if (current is Step.AttachFrom) {
            if (selected == ATTACH_CAMERA) return snap(current.recipient, current.body, current.previousPhoto)
            return choosePhoto(current.recipient, current.body, current.previousPhoto)
        }
        if (current is Step.Audio) {
            if (current.playing) {
                // Tap toggles. Playing again clears any failure note and waits for onAudioStarted
                // to set started.
                step = current.copy(playing = false)
                return listOf(Effect.StopAudio)
            }
            step = current.copy(playing = true, note = null, started = false)
            return listOf(Effect.PlayAudio(current.message, current.conversation.key))
        }
        if (current is Step.Photo) {
            if (current.message.text.isNotBlank()) return listOf(Effect.SpeakMessage(current.message))
            return emptyList()
        }
        if (current is Step.Done) {
            // When retry is not offered, the only way on is home.
            if (current.canRetry) return listen(current.recipient, current.photo)
            go(home(), asBase = true)
            return emptyList()
        }
        return emptyList() // Listening, sending, snapping.
    }

    /** Steps out of the current screen. */
    fun back(): List<Effect> {
        val current = step
        if (current is Step.Inbox) return listOf(Effect.Close)
        if (current is Step.Digest) {
            go(home(), asBase = true)
            // Land on the day summary entry again.
            selected = if ((step as? Step.Inbox)?.digest == true) 1 else 0
            return listOf(Effect.StopSpeaking)
        }
        if (current is Step.Brief) {
            go(home(), asBase = true)
            return listOf(Effect.StopSpeaking)
        }
        if (current is Step.React) {
            go(Step.Thread(current.conversation, false, current.focus))
            val message = current.conversation.newestFirst().getOrNull(current.focus)
            // Lands back on the react option of the message the reaction was for.
            selected = message
                ?.let { MessageOption.of(it).indexOf(MessageOption.REACT).coerceAtLeast(0) }
                ?: 0
            return emptyList()
        }
        if (current is Step.Photo) {
            backToList(current.conversation, current.message)
            return listOf(Effect.StopSpeaking)
        }
        if (current is Step.Audio) {
            backToList(current.conversation, current.message)
            return listOf(Effect.StopAudio)
        }
        if (current is Step.Read) {
            go(Step.Thread(current.conversation, false, current.focus))
            selected = current.message
                ?.let { MessageOption.of(it).indexOf(MessageOption.READ_FULL).coerceAtLeast(0) }
                ?: 0
            return listOf(Effect.StopSpeaking)
        }
        if (current is Step.Thread) {
            if (current.reading) {
                go(home(), asBase = true)
            } else {
                go(current.copy(reading = true), asBase = true)
                // The focused message shows as row focus + 1 once the list is back in reading
                // mode.
                selected = current.focus + 1
            }
            return listOf(Effect.StopSpeaking)
        }
        if (current is Step.NewMessage) {
            // Leaving the recipient choice drops any photo carried to it.
            carryPhoto = null
            go(home(), asBase = true)
            return listOf(Effect.StopSpeaking)
        }
        if (current is Step.Listening) {
            go(base)
            return listOf(Effect.StopListening)
        }
        // A send in flight cannot be backed out of; only onSendOutcome moves on.
        if (current is Step.Sending) return emptyList()
        if (current is Step.Snapping)
            return backToSource(current.recipient, current.body, current.previousPhoto, ATTACH_CAMERA)
        if (current is Step.ChoosePhoto)
            return backToSource(current.recipient, current.body, current.previousPhoto, ATTACH_GALLERY)
        if (current is Step.PhotoOffer) {
            // Restored directly rather than through go, which would zero the cursor and could move
            // the base. The photo offer never touches base.
            step = current.returnTo
            selected = current.returnSelected
            return emptyList()
        }
        if (current is Step.AttachFrom) {
            // A draft with text or a photo goes back to its review so it is not lost; an empty one
            // returns to base.
            if (current.body.isNotEmpty() || current.previousPhoto != null)
                review(current.recipient, current.body, current.previousPhoto)
            else
                go(base)
            return emptyList()
        }
        if (current is Step.Review) {
            go(base)
            return listOf(Effect.StopSpeaking)
        }
        // Pick, Done.
        go(base)
        return emptyList()
    }

    /** New photos arrived while choosing one; keeps the one showing if it is still there. */
    fun refreshPhotos(photos: List<String>) {
        val pick = step as? Step.ChoosePhoto ?: return
        // An empty list is ignored, so the screen never runs out of photos to show.
        if (photos.isEmpty() || photos == pick.photos) return
        val kept = photos.indexOf(pick.photo).takeIf { it >= 0 }
        // Falls back to the first photo when the one showing is no longer there.
        step = pick.copy(photos = photos, index = kept ?: 0)
    }

    fun onAudioStarted() {
        val s = step
        // A start reported after the user stopped playback is ignored.
        if (s is Step.Audio && s.playing) step = s.copy(started = true)
    }

    fun onAudioDone() {
        val s = step as? Step.Audio ?: return
        step = s.copy(playing = false, started = false)
    }

    fun onAudioFailed(note: Note) {
        val s = step as? Step.Audio ?: return
        step = s.copy(playing = false, note = note)
    }
    fun onSnapshot(key: String) {
        val s = step as? Step.Snapping ?: return
        // A new snapshot is offered as a one-photo list to confirm.
        go(Step.ChoosePhoto(s.recipient, listOf(key), body = s.body, previousPhoto = s.previousPhoto))
    }

    fun onSnapshotFailed() {
        val s = step as? Step.Snapping ?: return
        go(
            Step.Done(
                s.recipient,
                body = s.body.ifEmpty { null },
                note = Note.CAMERA_FAILED,
                photo = s.previousPhoto,
            ),
        )
    }

    fun onSpeechPartial(text: String) {
        val s = step as? Step.Listening ?: return
        step = s.copy(partial = text)
    }

    fun onSpeechFinal(text: String): List<Effect> {
        val s = step as? Step.Listening ?: return emptyList()
        if (text.isBlank())
            return done(Step.Done(s.recipient, null, note = Note.NO_SPEECH, photo = s.photo))

        // The recipient is already known: what was said is the body.
        s.recipient?.let { return review(it, ComposeParser.tidyBody(text), s.photo) }

        // The people you write to first, then the phone book.
        val matcher = ContactMatcher(RecentPeople.withDirectory(recentPeople(), directory(), defaultCountryCode))
        val (body, hits) = matcher.findName(text)
        if (hits.isEmpty())
            return done(Step.Done(null, null, note = Note.NO_CONTACT, spoken = text.trim()))

        // A single strong match is the recipient; anything else is asked about.
        if (hits.size == 1 && matcher.isStrong(hits.first())) return choose(hits.first().contact)

        // The parsed body is kept so the chosen person does not need the message spoken again.
        go(Step.Pick(body, hits.map { it.contact }))
        return emptyList()
    }

    fun onSpeechFailed(note: Note): List<Effect> {
        val s = step as? Step.Listening ?: return emptyList()
        return done(Step.Done(s.recipient, null, note = note, photo = s.photo))
    }

    fun onSendOutcome(outcome: SendOutcome) {
        val s = step
        if (s is Step.Sending) {
            go(Step.Done(s.recipient, s.body.ifEmpty { null }, outcome))
        } else if (s is Step.Done && s.outcome == SendOutcome.WAITING_FOR_UNLOCK) {
            // A send that was waiting for the phone to unlock reports how it ended.
            step = s.copy(outcome = outcome)
        }
    }

    // ---- one step at a time ---------------------------------------------------

    /**
     * A brief for the chat [key] is ready or has failed.
     */
    fun onBrief(key: String, state: BriefState) {
        val s = step as? Step.Brief
        // The cache is only filled for chats that are in the current conversation list.
        if (s == null || s.conversation.key != key) {
            // Not showing: cache it against the conversation's last message time,
            // since a summary of different messages is not this one.
            if (state is BriefState.Ready)
                conversations.firstOrNull { it.key == key }
                    ?.let { briefCache[key] = it.lastTimeMs to state.brief }
            return
        }
        if (state is BriefState.Ready)
            briefCache[key] = s.conversation.lastTimeMs to state.brief
        // Only the first answer after loading resets the cursor.
        val landed = s.state == BriefState.Loading
        val next = s.copy(state = state)
        step = next
        // Also made the base, so Back from screens opened from the brief sees the new state.
        base = next
        if (landed) selected = 0
    }

    fun onDigest(state: DigestState) {
        val s = step as? Step.Digest ?: return
        // Every digest answer puts the cursor back on the first row.
        s.copy(state = state).also { step = it; base = it; selected = 0 }
    }

    fun onPlaceSaved(address: String, ok: Boolean) {
        val s = step as? Step.Brief ?: return
        val next = if (ok) s.copy(failed = false, savedPlaces = s.savedPlaces + address)
        else s.copy(failed = true)
        step = next; base = next
    }

    /** What came of an action taken from a brief. */
    fun onBriefAction(done: BriefDone, ok: Boolean) {
        val s = step as? Step.Brief ?: return
        val next = if (ok) s.copy(done = s.done + done, failed = false)
        else s.copy(failed = true)
        step = next; base = next
    }

    /**
     * Opens a chat: onto a brief when briefs are on and the chat is worth one,
     * reusing a cached brief while the chat has not changed; otherwise onto the thread.
     */
    private fun openChat(chat: ZapConversation): List<Effect> {
        if (briefs() && BriefRules.worthBriefing(chat)) {
            briefCache[chat.key]
                ?.takeIf { it.first == chat.lastTimeMs }
                ?.let { (_, brief) ->
                    go(Step.Brief(chat, BriefState.Ready(brief)), asBase = true)
                    return emptyList()
                }
            go(Step.Brief(chat, BriefState.Loading), asBase = true)
            return listOf(Effect.Summarize(chat, BriefRules.messagesFor(chat)))
        }
        go(Step.Thread(chat), asBase = true)
        selected = if (chat.messages.isNotEmpty()) 1 else 0
        return emptyList()
    }

    // briefs is read here, so the summary row follows the setting each time home is rebuilt.
    private fun home() = Step.Inbox(conversations, briefs())

    private fun summarizeDay(): List<Effect> {
        val chats = today(conversations)
        // With no chats from today, nothing is requested, and the digest shows its empty state at
        // once.
        if (chats.isEmpty()) {
            go(Step.Digest(DigestState.Empty))
            return emptyList()
        }
        go(Step.Digest(DigestState.Loading))
        return listOf(Effect.SummarizeDay(chats))
    }

    /** You came back out of a message, not out of a chat. */
    private fun backToList(chat: ZapConversation, message: ZapMessage) {
        // The thread lists newest first.
        val index = chat.newestFirst().indexOf(message)
        go(Step.Thread(chat, focus = index.coerceAtLeast(0)), asBase = true)
        // A message no longer found falls back to focus 0 and the reply row.
        selected = if (index >= 0) index + 1 else 0
    }

    private fun reply(conversation: ZapConversation): List<Effect> {
        if (!conversation.canReply)
            return done(
                Step.Done(
                    conversation.recipient(),
                    null,
                    note = if (conversation.isGroup) Note.REPLY_ON_PHONE else Note.NO_NUMBER,
                ),
            )
        return listOf(Effect.StopSpeaking) + listen(conversation.recipient())
    }

    /** Someone has been chosen as the recipient. */
    private fun choose(contact: ZapContact): List<Effect> {
        val recipient = Recipient.of(contact, defaultCountryCode)

        // Without a number they can still be written to through a chat that replies live.
        val live = recipient.conversationKey != null &&
            conversations.any { it.key == recipient.conversationKey && it.canReplyLive }

        carryPhoto?.let { photo ->
            carryPhoto = null
            // A photo needs a number; the live chat route applies only to spoken messages.
            if (recipient.digits == null)
                return done(Step.Done(recipient, null, note = Note.NO_NUMBER))
            return review(recipient, "", photo)
        }

        if (recipient.digits == null && !live)
            return done(Step.Done(recipient, null, note = Note.NO_NUMBER))
        return listen(recipient)
    }

    /** Start listening. */
    private fun listen(recipient: Recipient?, photo: String? = null): List<Effect> {
        go(Step.Listening(recipient, photo = photo))
        return listOf(Effect.StartListening)
    }

    private fun review(recipient: Recipient, body: String, photo: String? = null): List<Effect> {
        go(Step.Review(recipient, body, photo))
        return emptyList()
    }

    private fun attachFrom(recipient: Recipient, body: String, previous: String?): List<Effect> {
        if (recipient.digits == null)
            // Photos are sent to a number only, so without one the flow ends before any media is
            // fetched.
            return done(Step.Done(recipient, null, note = Note.NO_NUMBER))
        go(Step.AttachFrom(recipient, body, previous))
        // The glasses' media is fetched as soon as a photo is asked for.
        return listOf(Effect.PullGlassesMedia)
    }

    /** Back out of taking or choosing a photo, to the choice between the two. */
    private fun backToSource(recipient: Recipient, body: String, previous: String?, from: Int): List<Effect> {
        go(Step.AttachFrom(recipient, body, previous))
        selected = from
        return emptyList()
    }

    /** The stored photos, or a note that there are none. */
    private fun choosePhoto(recipient: Recipient, body: String, previous: String?): List<Effect> {
        val photos = gallery()
        if (photos.isEmpty())
            // The media is still pulled, so photos may be there on a later try.
            return listOf(Effect.PullGlassesMedia) + done(
                Step.Done(recipient, null, note = Note.NO_PHOTOS),
            )
        go(Step.ChoosePhoto(recipient, photos, 0, body, previous))
        return listOf(Effect.PullGlassesMedia)
    }

    private fun snap(recipient: Recipient, body: String, previous: String?): List<Effect> {
        go(Step.Snapping(recipient, body, previous))
        return listOf(Effect.StopSpeaking, Effect.TakeSnapshot)
    }

    private fun send(recipient: Recipient, body: String, photo: String? = null): List<Effect> {
        go(Step.Sending(recipient, body, photo))
        return listOf(Effect.StopSpeaking, Effect.Send(recipient, body, photo))
    }

    private fun done(next: Step.Done): List<Effect> {
        go(next)
        return emptyList()
    }

    /** A photo offered before its recipient was chosen. */
    private var carryPhoto: String? = null

    /**
     * @param asBase makes [next] the step Back returns to.
     */
    private fun go(next: Step, asBase: Boolean = false) {
        step = next
        // Every move resets the cursor, so callers that want another row set selected after go.
        selected = 0
        // Without asBase, base stays on the last screen that was made one, so Back skips over the
        // steps in between.
        if (asBase) base = next
    }

    companion object {
        // Rows of the attach screen.
        const val ATTACH_CAMERA = 0
        const val ATTACH_GALLERY = 1
        private const val ATTACH_CHOICES = 2

        // Rows of the review screen.
        const val REVIEW_SEND = 0
        const val REVIEW_LISTEN = 1
        /**
         * Review rows are in this order, and choiceCount reports 4 of them.
         */
        const val REVIEW_REDO = 2
        const val REVIEW_PHOTO = 3
        private const val REVIEW_CHOICES = 4
    }
}
