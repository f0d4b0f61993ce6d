package io.dalnero.zap.core

/**
 * The listener as a pure state machine: *"listen / repeat / reply / send / next"*,
 * with no screen. The service feeds it what was said and executes what it answers.
 *
 * Two rules: an incoming message may never interrupt an open question — it waits
 * in a queue and is introduced when the current exchange closes — and *send* is
 * the only effect that reaches the wire, so every path to it passes a read-back.
 */
class HeadsetFlow {

    sealed interface State {
        object Idle : State
        data class Announcing(val chat: ZapConversation, val message: ZapMessage) : State
        data class AskingReply(val chat: ZapConversation, val message: ZapMessage) : State
        data class PromptingDictation(val chat: ZapConversation) : State
        data class Dictating(val chat: ZapConversation) : State
        data class ReadingBack(val chat: ZapConversation, val body: String) : State
        data class Confirming(val chat: ZapConversation, val body: String) : State
        data class Sending(val chat: ZapConversation, val body: String) : State
        object Finishing : State
    }

    var state: State = State.Idle
        private set

    /** Keyed by chat: a burst from one conversation collapses to its latest line. */
    private val queue = linkedMapOf<String, Pair<ZapConversation, ZapMessage>>()

    val isBusy: Boolean get() = state != State.Idle

    /** Something to introduce. Queued while another exchange is open. */
    fun onMessage(chat: ZapConversation, message: ZapMessage): List<HeadsetEffect> {
        if (isBusy) {
            // Removing before reinserting moves the chat to the back of the insertion order, which
            // a plain put would not. A chat that speaks again queues behind the others and keeps
            // only its newest message.
            queue.remove(chat.key)
            queue[chat.key] = chat to message
            return emptyList()
        }
        return announce(chat, message)
    }

    /** The service finished speaking whatever it was last told to say. */
    fun onSpoken(): List<HeadsetEffect> = when (val s = state) {
        is State.Announcing -> if (s.chat.canReply) {
            state = State.AskingReply(s.chat, s.message)
            listOf(HeadsetEffect.Listen(long = false))
        } else {
            next()
        }
        is State.PromptingDictation -> {
            state = State.Dictating(s.chat)
            listOf(HeadsetEffect.Listen(long = true))
        }
        is State.ReadingBack -> {
            state = State.Confirming(s.chat, s.body)
            listOf(HeadsetEffect.Listen(long = false))
        }
        // Queued messages are introduced only once the closing line has been spoken, never while
        // the exchange is still open.
        State.Finishing -> next()
        else -> emptyList()
    }

    /** What the microphone made of the question just asked. */
    fun onHeard(text: String): List<HeadsetEffect> = when (val s = state) {
        is State.AskingReply -> when (classify(text)) {
            Answer.YES -> promptDictation(s.chat)
            Answer.REPEAT -> announce(s.chat, s.message)
            Answer.NO, Answer.CHANGE, Answer.NONE -> next()
        }

        is State.Dictating -> {
            val body = ComposeParser.tidyBody(text)
            // An empty dictation ends the exchange instead of reading back and offering to send
            // nothing.
            if (body.isBlank()) {
                finish(Line.NotHeard)
            } else {
                state = State.ReadingBack(s.chat, body)
                listOf(HeadsetEffect.Say(Line.ReadBack(s.chat.title, body)))
            }
        }

        is State.Confirming -> when (classify(text)) {
            Answer.YES -> {
                state = State.Sending(s.chat, s.body)
                // This is the only place a Send is produced. Confirming is reached only after a
                // ReadingBack has been spoken, so every send follows a read-back of exactly this
                // body.
                listOf(HeadsetEffect.Send(s.chat.recipient(), s.body))
            }
            Answer.REPEAT -> {
                // This goes back through ReadingBack, so confirming again still needs the body to
                // be heard in full.
                state = State.ReadingBack(s.chat, s.body)
                listOf(HeadsetEffect.Say(Line.ReadBack(s.chat.title, s.body)))
            }
            Answer.CHANGE -> promptDictation(s.chat)
            Answer.NO, Answer.NONE -> finish(Line.Cancelled)
        }

        else -> emptyList()
    }

    /** The bridge's verdict on a send; ignored unless one is pending. */
    fun onSendOutcome(outcome: SendOutcome): List<HeadsetEffect> {
        // A late or duplicate outcome after the exchange has moved on adds nothing.
        if (state !is State.Sending) return emptyList()
        return finish(Line.Outcome(outcome))
    }

    /** Drop the open exchange and stand down. */
    fun abort(): List<HeadsetEffect> {
        // The queue survives an abort. Its messages wait until a later exchange finishes.
        if (state == State.Idle) return emptyList()
        state = State.Idle
        return listOf(HeadsetEffect.End)
    }

    private fun announce(chat: ZapConversation, message: ZapMessage): List<HeadsetEffect> {
        state = State.Announcing(chat, message)
        // askReply mirrors canReply, so the announcement offers a reply only when onSpoken will
        // listen for one.
        return listOf(HeadsetEffect.Say(Line.Announce(chat, message, chat.canReply)))
    }

    private fun promptDictation(chat: ZapConversation): List<HeadsetEffect> {
        state = State.PromptingDictation(chat)
        return listOf(HeadsetEffect.Say(Line.SayMessage))
    }

    /** Speak the closing line for the current exchange, then move on or stand down. */
    private fun finish(line: Line): List<HeadsetEffect> {
        state = State.Finishing
        return listOf(HeadsetEffect.Say(line))
    }

    private fun next(): List<HeadsetEffect> {
        // The first key is the chat that has waited longest. It leaves the queue before being
        // announced.
        val upcoming = queue.keys.firstOrNull()?.let { queue.remove(it) }
        if (upcoming == null) {
            this.state = State.Idle
            return listOf(HeadsetEffect.End)
        }
        return announce(upcoming.first, upcoming.second)
    }

    // ── classification ────────────────────────────────────────────────────────

    enum class Answer { YES, NO, REPEAT, CHANGE, NONE }

    interface HeadsetEffect {
        data class Say(val line: Line) : HeadsetEffect
        data class Listen(val long: Boolean) : HeadsetEffect
        data class Send(val recipient: Recipient, val body: String) : HeadsetEffect
        object End : HeadsetEffect
    }

    /** Everything the service can be told to say, as content rather than text. */
    sealed interface Line {
        data class Announce(
            val chat: ZapConversation,
            val message: ZapMessage,
            val askReply: Boolean,
        ) : Line
        object SayMessage : Line
        data class ReadBack(val name: String, val body: String) : Line
        object Cancelled : Line
        object NotHeard : Line
        data class Outcome(val outcome: SendOutcome) : Line
    }

    companion object {
        private val YES = setOf(
            "sim", "responder", "responde", "resposta", "quero", "pode",
            "claro", "isso", "manda", "mandar", "envia", "enviar", "envie",
            "ok", "okay", "bora", "yes", "yeah", "reply", "send", "si", "enviar",
        )
        private val NO = setOf(
            "nao", "cancela", "cancelar", "depois", "deixa", "nada",
            "no", "nope", "cancel", "later",
        )
        private val REPEAT = setOf(
            "repete", "repetir", "repita", "again", "repeat", "quem", "oi", "que", "como",
        )
        private val CHANGE = setOf(
            "novo", "mudar", "muda", "corrigir", "corrige", "refazer",
            "outra", "change", "edit", "errado",
        )

        /** Tokens are checked in spoken order; within a token: refusal, then change, then repeat, then acceptance. */
        fun classify(text: String): Answer {
            // The earliest token that matches any set decides, so a later word never overrides an
            // earlier one. Within one token, the set order below only matters if a word sits in
            // two sets.
            for (token in Text.tokens(text)) {
                when (token) {
                    in NO -> return Answer.NO
                    in CHANGE -> return Answer.CHANGE
                    in REPEAT -> return Answer.REPEAT
                    in YES -> return Answer.YES
                }
            }
            // Unrecognised speech counts as a refusal: it skips the reply offer and cancels a
            // pending confirmation.
            return Answer.NONE
        }
    }
}
