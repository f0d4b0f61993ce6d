package io.dalnero.zap.core

/**
 * Where the navigation stands.
 */
sealed interface Step {

    /** Home: the conversation list, optionally headed by a digest row. */
    data class Inbox(
        val conversations: List<ZapConversation>,
        val digest: Boolean = false,
    ) : Step {
        /** Where the entries start: one row further down when the digest row is shown. */
        val head: Int get() = if (digest) 2 else 1
    }

    /** An open conversation. */
    data class Thread(
        val conversation: ZapConversation,
        val reading: Boolean = true,
        /** Newest-first position of the open message. */
        val focus: Int = 0,
    ) : Step {
        /**
         * Null rather than a throw when focus falls outside the messages, so an empty conversation
         * still gives a Thread; focus 0 is the newest message.
         */
        val message: ZapMessage? get() = conversation.newestFirst().getOrNull(focus)
    }

    /** One message read on its own, at newest-first position [focus]. */
    data class Read(
        val conversation: ZapConversation,
        val focus: Int,
    ) : Step {
        /**
         * Null rather than a throw when focus is out of range, as in Thread.
         */
        val message: ZapMessage? get() = conversation.newestFirst().getOrNull(focus)
    }

    /** Choosing one of [reactions] for the message at [focus]. */
    data class React(
        val conversation: ZapConversation,
        val focus: Int,
        val reactions: List<Reaction>,
    ) : Step

    /** One of the conversation's [ZapConversation.voiceNotes], selected by [index]. */
    data class Audio(
        val conversation: ZapConversation,
        val index: Int,
        val playing: Boolean = false,
        val note: Note? = null,
        val started: Boolean = false,
    ) : Step {
        /**
         * Unlike Thread and Read, this indexes directly, so index must lie within voiceNotes or
         * the getter throws.
         */
        val message: ZapMessage get() = conversation.voiceNotes[index]
    }

    /** One of the conversation's [ZapConversation.photos], selected by [index]. */
    data class Photo(
        val conversation: ZapConversation,
        val index: Int,
    ) : Step {
        /**
         * Indexes directly, so index must lie within photos or the getter throws.
         */
        val message: ZapMessage get() = conversation.photos[index]
    }

    /**
     * A [photo] offered to one of [choices]; [returnTo] and [returnSelected]
     * are where to go back to.
     */
    data class PhotoOffer(
        val photo: String,
        val choices: List<Recipient>,
        val index: Int = 0,
        val returnTo: Step,
        val returnSelected: Int = 0,
    ) : Step

    /** Choosing one of [photos] to attach for [recipient]. */
    data class ChoosePhoto(
        val recipient: Recipient,
        val photos: List<String>,
        val index: Int = 0,
        val body: String = "",
        val previousPhoto: String? = null,
    ) : Step {
        /**
         * Indexes directly: index must lie within photos, and an empty photos list leaves even the
         * default 0 out of range.
         */
        val photo: String get() = photos[index]
    }

    /** Attaching a photo for [recipient]; [previousPhoto] is the one it replaces, if any. */
    data class AttachFrom(
        val recipient: Recipient,
        val body: String = "",
        val previousPhoto: String? = null,
    ) : Step

    /** Starting a new message: the [recent] contacts to choose from. */
    data class NewMessage(
        val recent: List<ZapContact>,
    ) : Step

    /** Brief over one conversation. */
    data class Brief(
        val conversation: ZapConversation,
        val state: BriefState,
        val done: Set<BriefDone> = emptySet(),
        val failed: Boolean = false,
        val savedPlaces: Set<String> = emptySet(),
    ) : Step {
        /**
         * Worked out again on each call from state and whether the conversation can be replied to,
         * so it always matches the current state.
         */
        fun choices(): List<BriefChoice> = BriefRules.choices(state, conversation.canReply)
    }

    /** The digest view. */
    data class Digest(
        val state: DigestState,
    ) : Step {
        /**
         * Empty until the state is Ready, so choices is 0 before then; a Ready digest with 3 items
         * gives choices of 4, the extra one past the items.
         */
        val items: List<DigestItem>
            get() = (state as? DigestState.Ready)?.digest?.items ?: emptyList()

        /** The items plus one more choice once the digest is ready. */
        val choices: Int
            get() = if (state is DigestState.Ready) items.size + 1 else 0
    }

    /** Dictating: [partial] is the transcript so far. */
    data class Listening(
        val recipient: Recipient?,
        val partial: String = "",
        val photo: String? = null,
    ) : Step

    /** The camera is open for [recipient]; [previousPhoto] is the photo this shot replaces, if any. */
    data class Snapping(
        val recipient: Recipient,
        val body: String = "",
        val previousPhoto: String? = null,
    ) : Step

    /** A spoken name with several matching contacts. */
    data class Pick(
        val spoken: String,
        val choices: List<ZapContact>,
    ) : Step

    /** A draft read back before sending. */
    data class Review(
        val recipient: Recipient,
        val body: String,
        val photo: String? = null,
    ) : Step

    /** A send in flight. */
    data class Sending(
        val recipient: Recipient,
        val body: String,
        val photo: String? = null,
    ) : Step

    /** Sent or errored. */
    data class Done(
        val recipient: Recipient?,
        val body: String?,
        val outcome: SendOutcome? = null,
        val note: Note? = null,
        val spoken: String? = null,
        val photo: String? = null,
    ) : Step {
        /** Failed on something worth another go ([RETRYABLE]). */
        val canRetry: Boolean get() = outcome == null && note in RETRYABLE
    }
}
