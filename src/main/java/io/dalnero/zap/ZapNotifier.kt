package io.dalnero.zap

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.syvonex.rokidbus.client.plugin.NexusNotice
import com.syvonex.rokidbus.client.plugin.NexusNoticeAction
import com.syvonex.rokidbus.client.plugin.NexusNoticeCloseReason
import com.syvonex.rokidbus.client.plugin.NexusNoticeImage
import com.syvonex.rokidbus.client.plugin.NexusNoticeUpdate
import com.syvonex.rokidbus.client.plugin.NexusPluginCallbacks
import com.syvonex.rokidbus.client.plugin.NexusPluginClient
import com.syvonex.rokidbus.client.plugin.NexusSdkResult
import com.syvonex.rokidbus.client.plugin.NexusSpeechCallbacks
import com.syvonex.rokidbus.client.plugin.NexusSpeechError
import com.syvonex.rokidbus.client.plugin.NexusSpeechSession
import com.syvonex.rokidbus.client.plugin.NexusSpeechState
import com.syvonex.rokidbus.client.plugin.NexusSpeechStopReason
import com.syvonex.rokidbus.client.plugin.NexusTtsCallbacks
import com.syvonex.rokidbus.client.plugin.NexusTtsDoneReason
import com.syvonex.rokidbus.client.plugin.NexusTtsSession
import com.syvonex.rokidbus.client.plugin.speechSession
import com.syvonex.rokidbus.client.plugin.ttsSession
import com.syvonex.rokidbus.shared.plugin.NexusInputEvent
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import io.dalnero.zap.core.ComposeParser
import io.dalnero.zap.core.ContactMatcher
import io.dalnero.zap.core.RecentPeople
import io.dalnero.zap.core.Recipient
import io.dalnero.zap.core.SendOutcome
import io.dalnero.zap.core.ZapContact
import io.dalnero.zap.core.ZapConversation
import io.dalnero.zap.core.ZapText

/**
 * The glasses half of read-and-reply. It turns an incoming message into a
 * notice card on the glasses and, when the wearer wants to answer, dictates
 * the reply with the hub's speech recognition and hands it to the phone to
 * send. It also offers a fresh photo to a few likely people.
 *
 * Every leg of the conversation is a notice action:
 *
 *  - "reply" / "again" / "caption": dictate the message or caption (STT).
 *  - "send": the phone sends the reviewed draft, and the photo if any.
 *  - "name": dictate the name of whoever a photo goes to.
 *  - "to:" plus an index: pick one of the suggested people.
 *
 * The arrival can also be read aloud on the glasses instead of only shown.
 */
internal object ZapNotifier : NexusPluginCallbacks {

    private const val TAG = "ZapNotifier"

    /** How long a plain arrival with nothing to answer stays on screen. */
    private const val NOTICE_TTL_MS = 4_000L

    /** Longest title line: a sender, a recipient or a suggested person. */
    private const val TITLE_CHARS = 32

    /** Longest body of an arrival shown as a card, and of a heard name. */
    private const val BODY_CHARS = 90

    /** How long a send result stays on screen. */
    private const val RESULT_TTL_MS = 3_000L

    /** How long a photo offer stays on screen. */
    private const val OFFER_TTL_MS = 20_000L

    /** How long a card waiting on the wearer's answer stays on screen. */
    private const val ANSWER_TTL_MS = 45_000L

    /** Time on screen per character for an arrival the wearer asked to have read aloud. */
    private const val READ_MS_PER_CHAR = 80L
    /**
     * Base time on screen for a read-aloud arrival, before the per-character time is added.
     */
    private const val READ_BASE_MS = 3_000L
    /** Upper bound on how long a read-aloud arrival stays on screen. */
    private const val READ_MAX_MS = 45_000L

    /** Longest body of a read-aloud arrival, a dictation or a draft. */
    private const val FULL_BODY_CHARS = 1024

    /** How long the connection stays open after an arrival before it is released. */
    private const val IDLE_CLOSE_MS = 30_000L

    /** Notice action ids. */
    private const val ACTION_REPLY = "reply"

    /**
     * The id the client registers with the hub.
     */
    private const val PLUGIN_ID = "zap"
    private const val ACTION_SEND = "send"
    private const val ACTION_AGAIN = "again"
    private const val ACTION_CAPTION = "caption"

    /** A suggestion target's index into the choices the notice last carried: "to:" plus a small number. */
    private const val ACTION_TO = "to:"

    /** Dictate the name of whoever a photo goes to. */
    private const val ACTION_NAME = "name"

    /** Counter for read-aloud utterance ids. */
    private var ttsCounter = 0

    private val main = Handler(Looper.getMainLooper())
    private val text = ZapText()

    /** Where the wearer is in replying to the last arrival, so the same actions mean the right thing. */
    private enum class Reply { NONE, LISTENING, REVIEW, SENDING, NAME }

    private data class Arrival(
        val sender: String,
        val text: String,
        /** The wearer asked for this message to be read out rather than only shown. */
        val readAloud: Boolean,
        /** Where a reply goes, or null when the arrival can't be answered. */
        val recipient: Recipient?,
    )
    /**
     * The arrival waiting to be shown; cleared once tryShow has tried to show it.
     */
    private var pending: Arrival? = null
    private var pendingPhoto: PhotoOffer? = null

    /** Key of the photo being offered or sent, or null when no photo is involved. */
    private var photoKey: String? = null
    /** The connection to the hub, opened on demand and closed when idle. */
    private var client: NexusPluginClient? = null
    private var reply = Reply.NONE
    /**
     * Who a reply, caption or photo goes to; listen and send do nothing without it.
     */
    private var replyTo: Recipient? = null
    /**
     * The reviewed text that send delivers; blank is allowed only with a photo.
     */
    private var draft = ""
    /**
     * The people a "to:" index picks from, whether offer recents or name matches.
     */
    private var choices: List<Recipient> = emptyList()
    /** Incremented per listening session, so a stale callback can never act. */
    private var speechGeneration = 0
    private var speech: NexusSpeechSession? = null
    /** Reused across read-aloud arrivals. */
    private var tts: NexusTtsSession? = null
    /**
     * Kept for work done in callbacks, which receive no context.
     */
    private var appContext: Context? = null

    private val ttsCallbacks = object : NexusTtsCallbacks {
        override fun onTtsStarted(utteranceId: String) {}
        override fun onTtsDone(utteranceId: String, reason: NexusTtsDoneReason) {
            if (reason == NexusTtsDoneReason.UNAVAILABLE) {
                Log.w(TAG, "read aloud unavailable: no glasses or earbuds, or voice engine failed")
            }
        }
    }
    /** The glasses are released only after the wearer has had time to answer. */
    private val closeIdle = Runnable {
        stopListening()
        reply = Reply.NONE
        photoKey = null
        pendingPhoto = null
        tts?.close()
        tts = null
        client?.close()
        client = null
    }

    /**
     * Whether the inbox screen is on, so its own in-app banner has the
     * moment. Maintained by the screen itself.
     */
    @Volatile var inboxOpen: Boolean = false

    /**
     * A screen's own handler for an arriving suggestion, when the inbox is on
     * screen and can carry it itself rather than the glasses being woken for
     * it. Set and cleared by the screen.
     */
    @Volatile var inAppOffer: ((String) -> Unit)? = null

    /**
     * A message has arrived: show it on the glasses, and stay connected long
     * enough for the wearer to answer.
     *
     * The arrival is read aloud only when the wearer's arrival mode asks for
     * it; [always] shows it even when arrivals are otherwise off.
     */
    fun announce(context: Context, sender: String, text: String, recipient: Recipient?, always: Boolean = false): Boolean {
        // post only queues the work, so the Boolean says whether it was queued, not whether
        // anything was shown. Every piece of state here is read and written on the main thread
        // only.
        return main.post {
            var mode = ZapSettings(context).arrivalMode()
            // An "always" arrival lifts an off mode to notice, which shows the card but never reads
            // it aloud, since only the read mode reads aloud.
            if (always && mode == ZapSettings.ARRIVAL_OFF) { mode = ZapSettings.ARRIVAL_NOTICE }
            // An arrival is dropped while a reply or pick is underway, because showing it would
            // overwrite replyTo and reset reply mid-conversation.
            if (inboxOpen || mode == ZapSettings.ARRIVAL_OFF || reply != Reply.NONE) return@post
            
            appContext = context.applicationContext
            pending = Arrival(sender, text, mode == ZapSettings.ARRIVAL_READ, recipient)
            if (client == null) {
                client = NexusPluginClient.create(context.applicationContext, PLUGIN_ID, this).also { it.connect() }
            }
            main.removeCallbacks(closeIdle)
            // The idle release restarts from the latest arrival, so the connection closes 30 s
            // after the last one, or 75 s when it is read aloud.
            main.postDelayed(closeIdle, IDLE_CLOSE_MS)
            // This may show nothing yet if the hub has not approved the plugin; the arrival stays
            // pending and onRegistrationState or onLinkState retries.
            tryShow()
        }
    }

    fun offerPhoto(context: Context, key: String): Boolean {
        return main.post {
            if (inboxOpen) { inAppOffer?.invoke(key); return@post }
            if (reply != Reply.NONE) return@post

            // Look the photo up wherever it is kept.
            val photo = ZapPhotos.loadAny(context, key) ?: return@post

            // The two most recently active 1:1 chats with a number, offered as
            // quick targets.
            val recents = ZapInbox.list(context)
                .filter { !it.isGroup && it.waDigits != null }
                .sortedByDescending { it.lastTimeMs }
                .take(2)
                .map { it.recipient() }

            appContext = context.applicationContext
            pendingPhoto = PhotoOffer(key, photo, recents)
            // A photo offer replaces any arrival still waiting to be shown.
            pending = null

            if (client == null) {
                client = NexusPluginClient.create(context.applicationContext, PLUGIN_ID, this).also { it.connect() }
            }
            tryShow()
            // An offer holds the connection 75 s rather than the 30 s an arrival gets.
            keepAlive()
        }
    }

    /** Drop whatever is waiting, stop listening and release the glasses now. */
    fun release(): Boolean = main.post {
        pending = null
        pendingPhoto = null
        photoKey = null
        stopListening()
        reply = Reply.NONE
        main.removeCallbacks(closeIdle)
        // The scheduled release is removed first so it cannot run a second time later.
        closeIdle.run()
    }

    private fun tryShow() {
            val active = client ?: return
            // Anything waiting stays waiting here; the registration and link callbacks call back
            // in to retry.
            if (!active.isApproved || !active.hasCapability(PluginCapability.SURFACES) || !active.supportsNoticeSurface) return

            // A waiting photo offer wins and returns early; an arrival queued after it stays
            // pending for a later call.
            pendingPhoto?.let { offer ->
                pendingPhoto = null
                showPhotoOffer(active, offer)
                appContext?.getSharedPreferences("zap_photo_offer", Context.MODE_PRIVATE)?.edit()?.putLong("last_shown_ms", System.currentTimeMillis())?.apply()
                return
            }

            val arrival = pending ?: return
            photoKey = null
            val message = if (arrival.text.isBlank()) " " else arrival.text
            // Reply is offered only with a recipient and a hub that can listen; with no actions
            // the card also gets the shorter 4 s TTL.
            val actions = if (arrival.recipient != null && active.hasCapability(PluginCapability.STT)) {
                listOf(NexusNoticeAction(ACTION_REPLY, "reply", text.reply))
            } else emptyList()
            // replyTo is set even when no reply action is shown, and reply is reset so actions
            // start from a clean state.
            replyTo = arrival.recipient
            reply = Reply.NONE

            val notice = if (arrival.readAloud) {
                val body = cut(message, FULL_BODY_CHARS)
                // Time on screen grows with the body: 200 chars gives 3,000 + 200 × 80 = 19,000
                // ms; from 525 chars on it stays at the 45,000 ms cap.
                NexusNotice(arrival.sender.take(TITLE_CHARS), body, "Zap", false, actions, (READ_BASE_MS + body.length * READ_MS_PER_CHAR).coerceAtMost(READ_MAX_MS), null, true, emptyList(), true)
            } else {
                // 4 s for a card with nothing to answer, 12 s when a reply action is offered.
                NexusNotice(arrival.sender.take(TITLE_CHARS), cut(message, BODY_CHARS), "Zap", false, actions, if (actions.isEmpty()) NOTICE_TTL_MS else 12_000L, null, true, emptyList(), appContext?.let { ZapSettings(it).extraContrast() } == true)
            }
            val result = active.showNotice(notice)
            Log.i(TAG, "arrival notice result=$result read=${arrival.readAloud}")
            // Cleared whatever the result, so a failed show is not retried.
            pending = null
            if (arrival.readAloud) speak(active, arrival)
    }

    /**
     * Speak an arrival aloud, if the hub can, and hold the glasses a while
     * longer so the wearer can answer.
     */
    private fun speak(active: NexusPluginClient, arrival: Arrival) {
        if (!active.hasCapability(PluginCapability.TTS)) return
        // The TTS session is created on first use and kept until the idle release closes it.
        val session = tts ?: ttsSession(active, ttsCallbacks).also { tts = it }

        val result = session.speak(
            cut(text.heard(arrival.sender.replace(" \u00b7 ", ", "), arrival.text), FULL_BODY_CHARS),
            "zap-arrival-${++ttsCounter}",
        )
        Log.i(TAG, "read aloud result=$result")
        main.removeCallbacks(closeIdle)
        // Reading aloud holds the connection 75 s, longer than the 30 s after a plain arrival.
        main.postDelayed(closeIdle, 75_000L)
    }

    /** Shorten [value] to at most [max] characters, ending with an ellipsis when it was cut. */
    private fun cut(value: String, max: Int): String =
        if (value.length <= max) value else value.take(max - 1) + "\u2026"

    override fun onRegistrationState(result: Int) {
        main.post {
            // Results 2 to 5 are terminal: give up and release the glasses.
            val permanent = result == NexusPluginClient.REGISTRATION_DENIED ||
                result == NexusPluginClient.REGISTRATION_REVOKED ||
                result == NexusPluginClient.REGISTRATION_SIGNATURE_MISMATCH ||
                result == NexusPluginClient.REGISTRATION_UNSUPPORTED
            // Any other result retries showing whatever is waiting.
            if (permanent) {
                Log.w(TAG, "registration terminal result=$result")
                pending = null
                // This closes the client, so the next arrival or offer creates a new one.
                closeIdle.run()
            }
            else tryShow()
        }
    }

    override fun onLinkState(state: Int) {
        // Every link change retries showing whatever is waiting.
        main.post { tryShow() }
    }

    // ------------------------------------------------------------------
    // The contact picker: a spoken name only ever resolves to one of the
    // contacts the wearer already has.
    // ------------------------------------------------------------------

    /**
     * "name": dictate the name of whoever the offered photo goes to.
     * [pickName] resolves that name to a contact the wearer already has.
     */
    private fun listenName() {
        val active = client ?: return
        // Bumping the generation here makes callbacks of any earlier session fall silent.
        stopListening()
        reply = Reply.NAME
        keepAlive()
        active.updateNotice(NexusNoticeUpdate(
            text.whoTitle, text.sayOnlyName, text.listening, null, null, ANSWER_TTL_MS, null, null,
        ))
        // Each callback carries this generation and runs only while it is still current.
        val generation = ++speechGeneration
        // Held per session, so a final result from another session can never reach this one.
        var finalText: String? = null
        speech = speechSession(active, object : NexusSpeechCallbacks {
            override fun onSpeechStarted(realtime: Boolean) {}
            // The name is read back as it forms, so a misheard word is caught
            // while the mic is still open rather than from a card afterwards.
            override fun onSpeechPartial(text: String) {
                onMain(generation) {
                    if (text.isNotBlank()) client?.updateNotice(
                        NexusNoticeUpdate(null, cut(text, BODY_CHARS), null, null, null, null, null, null),
                    )
                }
            }
            override fun onSpeechFinal(text: String) { onMain(generation) { finalText = text } }
            override fun onSpeechState(state: NexusSpeechState) {}
            override fun onSpeechStopped(reason: NexusSpeechStopReason, error: NexusSpeechError?) {
                onMain(generation) {
                    speech = null
                    val heard = finalText.orEmpty()
                    if (heard.isNotBlank()) pickName(heard)
                    else nameFailed(heardNothing = reason == NexusSpeechStopReason.NO_SPEECH ||
                        reason == NexusSpeechStopReason.COMPLETED)
                }
            }
        })
        // A start the hub did not accept goes straight to the failure card with its retry.
        if (speech?.start() != NexusSdkResult.SENT) {
            speech = null
            nameFailed(heardNothing = false)
        }
    }

    /**
     * Resolve the heard name against everyone the wearer knows and match
     * before ranking: a name that matches no one says so rather than
     * offering a plausible neighbour. People are the union of the inbox's
     * 1:1 chats and the directory, keyed to their conversation when they
     * have one; a person with no target cannot be sent to and is excluded.
     */
    private fun pickName(heard: String) {
        val ctx = appContext ?: return
        val open = ZapInbox.list(ctx)
        val people = open
            .filter { !it.isGroup }
            .map { ZapContact("chat:" + it.key, it.title, listOfNotNull(it.waDigits), conversationKey = it.key) }
        // A failing directory leaves matching to the chats alone.
        val directory = runCatching { ZapContacts(ctx).directory() }.getOrElse { emptyList() }
        val contacts = RecentPeople.withDirectory(people, directory)
        val matcher = ContactMatcher(contacts)
        val (spoken, found) = matcher.findName(heard)
        // At most three people, and only those who have somewhere to send to.
        val offered = found.filter { it.contact.target() != null }.take(3)
        val best = offered.firstOrNull()
        when {
            offered.isEmpty() -> nameFailed(heardNothing = false, spoken = spoken)
            // A clear name goes straight to the compose; a wrong person
            // shows as the title and is caught before anything is sent.
            offered.size == 1 || matcher.isConfident(offered) ->
                photoTo(recipientOf(open, best!!.contact))
            else -> {
                // From here a "to:" index refers to these matches, no longer to the offer's
                // recents.
                choices = offered.map { recipientOf(open, it.contact) }
                reply = Reply.NONE
                client?.updateNotice(NexusNoticeUpdate(
                    text.pickTitle(spoken).take(TITLE_CHARS), " ", "Zap", null,
                    choices.mapIndexed { i, r -> NexusNoticeAction("$ACTION_TO$i", "send", r.name.take(TITLE_CHARS)) },
                    ANSWER_TTL_MS, null, null,
                ))
            }
        }
    }

    /**
     * The destination a matched contact speaks to: the conversation it came
     * from when there is one, otherwise a recipient built from the contact.
     */
    private fun recipientOf(conversations: List<ZapConversation>, contact: ZapContact): Recipient =
        contact.conversationKey
            ?.let { key -> conversations.find { it.key == key }?.recipient() }
            ?: Recipient.of(contact)

    /** Say nothing was matched, and offer the dictation again rather than press on. */
    private fun nameFailed(heardNothing: Boolean, spoken: String? = null) {
        reply = Reply.NONE
        client?.updateNotice(NexusNoticeUpdate(
            null,
            spoken?.let { text.noContact(it) }
                ?: if (heardNothing) text.noSpeech else text.speechUnavailable,
            "Zap", null, listOf(NexusNoticeAction(ACTION_NAME, "mic", text.tryAgain)), ANSWER_TTL_MS, null, null,
        ))
    }

    /**
     * The wearer chose who the photo goes to: show the send and, where the
     * hub can listen, a caption action.
     */
    private fun photoTo(person: Recipient) {
        replyTo = person
        draft = ""
        // REVIEW with an empty draft: send accepts it only because a photo key is set.
        reply = Reply.REVIEW
        keepAlive()
        client?.let { active ->
            active.updateNotice(NexusNoticeUpdate(
                text.to(person.name).take(TITLE_CHARS),
                text.photoAttached, "Zap", null,
                listOf(NexusNoticeAction(ACTION_SEND, "send", text.send)) +
                    if (client?.hasCapability(PluginCapability.STT) == true) {
                        listOf(NexusNoticeAction(ACTION_CAPTION, "mic", text.sayCaption))
                    } else emptyList(),
                ANSWER_TTL_MS, null, null,
            ))
        }
    }

    private fun showPhotoOffer(active: NexusPluginClient, offer: PhotoOffer) {
        val voice = active.hasCapability(PluginCapability.STT)
        // Quick targets plus one that reaches anyone: the recent chats, and
        // "another person", which opens a listen for a name.
        val actions = offer.recents.mapIndexed { i, r ->
            NexusNoticeAction("$ACTION_TO$i", "send", r.name.take(TITLE_CHARS))
        } + listOfNotNull(
            if (voice) NexusNoticeAction(ACTION_NAME, "mic", text.otherPerson) else null,
        )
        // With no recents and no speech recognition nothing is shown and no photo key is kept.
        if (actions.isEmpty()) return // nothing to offer
        this.photoKey = offer.key
        // choices is set to the recents, so "to:" plus i picks recents[i].
        this.choices = offer.recents
        // No person is chosen yet, so listen does nothing until a pick sets replyTo.
        this.replyTo = null
        this.draft = ""
        this.reply = Reply.NONE

        val card = NexusNotice(text.photoOffer, null, "Zap", false, actions, OFFER_TTL_MS, null, true, emptyList(), appContext?.let { ZapSettings(it).extraContrast() } == true)
        // Show the photo itself where the hub can draw images, otherwise a
        // line saying a photo is attached.
        val result = if (active.supportsImageSurface) {
            // The image id is cut to 96 characters; the photo bytes go with the notice.
            active.showNotice(card.copy(image = NexusNoticeImage("zap-offer-${offer.key}".take(96), "image/jpeg", offer.photo.width, offer.photo.height)), offer.photo.bytes)
        } else active.showNotice(card.copy(body = text.photoAttached))
        Log.i(TAG, "photo offer result=$result")
        keepAlive()
    }

    // ------------------------------------------------------------------
    // The dictation.
    // ------------------------------------------------------------------

    override fun onNoticeAction(id: String) {
        main.post {
            when {
                // All three start the same listen, which tells caption from message by whether a
                // photo key is set.
                id == ACTION_REPLY || id == ACTION_AGAIN || id == ACTION_CAPTION -> listen()
                id == ACTION_SEND -> send()
                id == ACTION_NAME -> listenName()
                // A non-numeric or out-of-range index is ignored.
                id.startsWith(ACTION_TO) -> id.removePrefix(ACTION_TO).toIntOrNull()
                    ?.let { choices.getOrNull(it) }?.let(::photoTo)
            }
        }
    }

    /**
     * The card went away. A dictation that outlived it has nowhere to land, so
     * cancel it; and a draft awaiting "send" that closed without one was not a
     * finished reply, so forget it.
     */
    override fun onNoticeClosed(reason: NexusNoticeCloseReason) {
        main.post {
            // A card that closes while listening, reviewing or naming stops the mic and returns to
            // NONE.
            if (reply == Reply.LISTENING || reply == Reply.REVIEW || reply == Reply.NAME) { stopListening(); reply = Reply.NONE }
            // A sending draft is left alone so a close cannot cancel it; any
            // other state has settled the offer, and its key with it.
            if (reply != Reply.SENDING) photoKey = null
        }
    }

    /** "reply": open the microphone and listen for the message. */
    private fun listen() {
        val active = client ?: return
        // Does nothing before a person is chosen, as on a photo offer with no pick yet.
        val person = replyTo ?: return
        // Stop any reading aloud before the microphone opens.
        tts?.stop()
        stopListening()
        reply = Reply.LISTENING
        draft = ""
        keepAlive()
        val what = if (photoKey != null) text.sayCaptionNow else text.sayMessage
        active.updateNotice(NexusNoticeUpdate(
            text.to(person.name).take(TITLE_CHARS), what,
            text.listening, null, null, ANSWER_TTL_MS, null, null,
        ))
        val generation = ++speechGeneration
        var finalText: String? = null
        speech = speechSession(active, object : NexusSpeechCallbacks {
            override fun onSpeechStarted(realtime: Boolean) {}
            override fun onSpeechPartial(text: String) {
                // While the hub mic is open, tick the card so the wearer sees it heard them.
                onMain(generation) { if (text.isNotBlank()) client?.updateNotice(
                        NexusNoticeUpdate(null, cut(text, FULL_BODY_CHARS), null, null, null, null, null, null)
                    ) }
            }
            override fun onSpeechFinal(text: String) { onMain(generation) { finalText = text } }
            override fun onSpeechState(state: NexusSpeechState) {}
            override fun onSpeechStopped(reason: NexusSpeechStopReason, error: NexusSpeechError?) {
                onMain(generation) {
                    speech = null
                    // The text is tidied before the blank check, so text that tidies to blank
                    // counts as nothing heard.
                    val heard = finalText?.let { ComposeParser.tidyBody(it) }.orEmpty()
                    if (heard.isNotBlank()) review(heard)
                    else if (photoKey != null) {
                        // Nothing heard for a caption: go back to sending the photo as it is.
                        replyTo?.let { photoTo(it) }
                    }
                    else failed(heardNothing = reason == NexusSpeechStopReason.NO_SPEECH ||
                        reason == NexusSpeechStopReason.COMPLETED)
                }
            }
        })
        if (speech?.start() != NexusSdkResult.SENT) {
            speech = null
            failed(heardNothing = false)
        }
    }

    /**
     * Show what was heard so the send is a deliberate act rather than a
     * side effect of having spoken at all.
     */
    private fun review(said: String) {
        val person = replyTo ?: return
        draft = said
        reply = Reply.REVIEW
        keepAlive()
        client?.updateNotice(NexusNoticeUpdate(
            text.to(person.name).take(TITLE_CHARS),
            cut(photoKey?.let { "\uD83D\uDCF7 $said" } ?: said, FULL_BODY_CHARS), "Zap", null,
            listOf(
                NexusNoticeAction(ACTION_SEND, "send", text.send),
                NexusNoticeAction(ACTION_AGAIN, "mic", text.redo),
            ), ANSWER_TTL_MS, null, null,
        ))
    }

    /** Say what went wrong and offer the dictation again rather than a dead end. */
    private fun failed(heardNothing: Boolean) {
        // Failure leaves REVIEW with a blank draft, which send refuses unless a photo is attached.
        reply = Reply.REVIEW
        client?.updateNotice(NexusNoticeUpdate(
            null,
            if (heardNothing) text.noSpeech else text.speechUnavailable,
            if (heardNothing) "Zap" else text.voiceHelp, null,
            listOf(NexusNoticeAction(ACTION_AGAIN, "mic", text.tryAgain)), ANSWER_TTL_MS, null, null,
        ))
    }

    /** "send": hand the reviewed draft, and the photo if there is one, to the phone's sender. */
    private fun send() {
        val ctx = appContext ?: return
        val person = replyTo ?: return
        val photo = photoKey
        // Only a reviewed draft is sent; a photo can go without a caption,
        // text needs a non-blank draft.
        if (reply != Reply.REVIEW || (draft.isBlank() && photo == null)) return
        // SENDING refuses a second send and keeps onNoticeClosed from dropping the photo key.
        reply = Reply.SENDING
        keepAlive()
        client?.updateNotice(NexusNoticeUpdate(
            null, cut(draft.ifBlank { text.photoAttached }, FULL_BODY_CHARS), text.sending, null, null, null, null, null,
        ))
        // Record the engagement with whoever is answered.
        person.contactId?.let { ZapRecents(ctx).touch(it) }
        person.digits?.let { ZapRecents(ctx).touch(ZapPeople.idFor(it)) }
        ZapSender.deliver(ctx, person, draft, photo) { outcome ->
            main.post {
                client?.updateNotice(NexusNoticeUpdate(
                    null, null,
                    when (outcome) {
                        SendOutcome.SENT -> text.sent
                        SendOutcome.OPENED_FOR_THUMB -> text.openedForThumb
                        SendOutcome.HELPER_OFF -> text.helperOff
                        SendOutcome.WAITING_FOR_UNLOCK -> text.waitingUnlock
                        SendOutcome.NOT_INSTALLED -> text.notInstalled
                        SendOutcome.FAILED -> text.failed
                    },
                    null, null,
                    if (outcome == SendOutcome.WAITING_FOR_UNLOCK) ANSWER_TTL_MS else RESULT_TTL_MS,
                    null, null,
                ))
                // A send waiting for the phone to unlock keeps its draft and
                // state; any other outcome ends the reply.
                if (outcome != SendOutcome.WAITING_FOR_UNLOCK) { reply = Reply.NONE; draft = ""; photoKey = null }
            }
        }
    }

    override fun onInput(event: NexusInputEvent) {}

    override fun onOpen() {}
    override fun onClose() {}

    private fun stopListening() {
        // The generation is bumped before stopping, so callbacks the stop itself triggers are
        // dropped.
        ++speechGeneration
        speech?.stop()
        speech = null
    }

    /** Drop a speech callback that belongs to a session already replaced. */
    private fun onMain(generation: Int, block: () -> Unit) {
        main.post {
            // Checked when the post runs, so a session replaced in between is ignored even if its
            // callback was already queued.
            if (generation == speechGeneration) block()
        }
    }

    /** Hold the glasses a while longer while the wearer is acting on a card. */
    private fun keepAlive() {
        main.removeCallbacks(closeIdle)
        // 75 s from the wearer's latest action on a card.
        main.postDelayed(closeIdle, 75_000L)
    }

    /**
     * A photo waiting to be offered on the glasses, with the people suggested
     * for it, captured now so a changing inbox cannot leave a tap pointing at
     * someone the wearer never saw.
     */
    private data class PhotoOffer(
        /** The key the photo is stored under. */
        val key: String,
        val photo: ZapPhotos.Photo,
        val recents: List<Recipient>,
    )
}
