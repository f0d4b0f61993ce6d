/*
 * Tests ComposeFlow, the state machine behind the compose screens. Each test drives it with move,
 * tap and back, plus speech, brief, digest and send results, and checks the current Step, the
 * selected row and the Effects each call returns for the host to carry out. With briefs off, row 0
 * starts a new message and row 1 is the first chat; with briefs on, row 1 is the day summary and
 * chats start at row 2. The directory, briefs, today, recentPeople and gallery functions are
 * injected, so each test sets only the sources it needs.
 */
package io.dalnero.zap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposeFlowTest {
    /**
     * Three messages, the middle one the wearer's own (empty sender); read up to 2,000, so only
     * the last is unread.
     */
    private val bruno = ZapConversation(
        "5511987654321@s.whatsapp.net", "Bruno", false, "5511987654321",
        listOf(ZapMessage("Bruno", "Almoço?", 1_000), ZapMessage("", "Bora", 2_000), ZapMessage("Bruno", "No Lume às 12h", 3_000)),
        readUpToMs = 2_000,
    )
    /**
     * Three incoming messages, enough for a brief to be worth asking for.
     */
    private val busy = ZapConversation(
        "5521977776666@s.whatsapp.net", "Carla", false, "5521977776666",
        (1..3).map { ZapMessage("Carla", "msg $it", 10_000L + it) },
    )
    private val anaSouza = ZapContact("1", "Ana Souza", waIds = listOf("5511911111111"))
    /**
     * Has only a formatted phone number; the recipient built from it carries digits only, prefixed
     * with 55.
     */
    private val anaLima = ZapContact("2", "Ana Lima", phones = listOf("(21) 98888-7777"))
    private val carlos = ZapContact("3", "Carlos Pereira", waIds = listOf("5511933333333"))
    /**
     * Recipient for replies in the chat: its name, its digits and the chat key.
     */
    private val brunoTo = Recipient("Bruno", "5511987654321", bruno.key)

    @Test
    fun replyFromInboxThroughThreadAndOptions() {
        val flow = ComposeFlow(directory = { emptyList() })
        flow.open(listOf(bruno))
        // Row 1 is the chat because briefs are off; opening it returns no effect.
        flow.move(1)
        assertEquals(emptyList<Effect>(), flow.tap())
        assertEquals(Step.Thread(bruno), flow.step)
        assertEquals(1, flow.selected) // the newest message
        // Tapping the newest message opens its option list and stops any speech.
        assertEquals(listOf(Effect.StopSpeaking), flow.tap())
        val options = flow.step as Step.Thread
        assertEquals(ZapMessage("Bruno", "No Lume às 12h", 3_000), options.message)
        assertEquals(listOf(MessageOption.REPLY, MessageOption.REACT, MessageOption.READ_ALOUD, MessageOption.SEND_PHOTO), MessageOption.of(options.message!!))
        // From REPLY at index 0, moving 2 reaches READ_ALOUD.
        flow.move(2)
        assertEquals(listOf(Effect.SpeakMessage(options.message!!)), flow.tap())
        // Moving back one reaches REACT, which opens the default reactions.
        flow.move(-1)
        assertEquals(listOf(Effect.StopSpeaking), flow.tap())
        assertEquals(Step.React(bruno, 0, Reactions.defaults(true)), flow.step)
        flow.back()
        assertEquals(1, flow.selected) // back on the react option
        flow.move(-1)
        // REPLY stops speech and starts listening, addressed to the chat.
        assertEquals(listOf(Effect.StopSpeaking, Effect.StartListening), flow.tap())
        assertEquals(Step.Listening(brunoTo), flow.step)
        flow.onSpeechPartial("chego")
        assertEquals("chego", (flow.step as Step.Listening).partial)
        // The final transcript goes to review with its first letter capitalized and no effect.
        assertEquals(emptyList<Effect>(), flow.onSpeechFinal("chego em dez minutos"))
        assertEquals(Step.Review(brunoTo, "Chego em dez minutos"), flow.step)
        assertFalse(flow.offerPhoto("g:o:i:1", emptyList())) // a draft is not covered
        // Tapping the first review row sends.
        assertEquals(listOf(Effect.StopSpeaking, Effect.Send(brunoTo, "Chego em dez minutos")), flow.tap())
        assertEquals(emptyList<Effect>(), flow.back()) // no backing out of a send
        // The intermediate outcome leaves the step waiting; only SENT produces Done.
        flow.onSendOutcome(SendOutcome.WAITING_FOR_UNLOCK)
        flow.onSendOutcome(SendOutcome.SENT)
        val done = flow.step as Step.Done
        assertEquals(Step.Done(brunoTo, "Chego em dez minutos", SendOutcome.SENT), done)
        // A sent message cannot be retried, and a tap on Done goes back to the inbox.
        assertFalse(done.canRetry)
        flow.tap()
        assertTrue(flow.step is Step.Inbox)
    }

    @Test
    fun newMessageBySpokenNameWithPick() {
        val flow = ComposeFlow(directory = { listOf(anaSouza, anaLima, carlos) })
        flow.open(emptyList())
        // Row 0 of the inbox starts a new message; no recent people are known.
        flow.tap()
        assertEquals(Step.NewMessage(emptyList()), flow.step)
        assertEquals(listOf(Effect.StartListening), flow.tap())
        // The spoken name is reduced to its lowercase token and matches two contacts, so the flow
        // asks which.
        flow.onSpeechFinal("mensagem pra Ana")
        assertEquals(Step.Pick("ana", listOf(anaSouza, anaLima)), flow.step)
        // Choosing the second match goes straight to listening for the message.
        flow.move(1)
        assertEquals(listOf(Effect.StartListening), flow.tap())
        val ana = Recipient("Ana Lima", "5521988887777", contactId = "2")
        assertEquals(Step.Listening(ana), flow.step)
        flow.onSpeechFinal("oi, tudo bem?")
        assertEquals(Step.Review(ana, "Oi, tudo bem?"), flow.step)
        flow.move(2) // redo
        flow.tap()
        assertEquals(Step.Listening(ana), flow.step)

        // One strong match goes straight on; nobody found or nothing heard can be tried again.
        flow.open(emptyList()); flow.tap(); flow.tap()
        // A single confident match skips the pick step.
        flow.onSpeechFinal("Carlos")
        assertEquals(Step.Listening(Recipient("Carlos Pereira", "5511933333333", contactId = "3")), flow.step)
        flow.back(); flow.tap(); flow.tap()
        flow.onSpeechFinal("Zé Ninguém")
        val none = flow.step as Step.Done
        // No match ends in Done with a note and the words heard; it can be retried, and tapping
        // listens again.
        assertEquals(Step.Done(null, null, note = Note.NO_CONTACT, spoken = "Zé Ninguém"), none)
        assertTrue(none.canRetry)
        assertEquals(listOf(Effect.StartListening), flow.tap())
        // Blank speech gives the NO_SPEECH note instead.
        flow.onSpeechFinal("  ")
        assertEquals(Note.NO_SPEECH, (flow.step as Step.Done).note)
    }

    @Test
    fun briefOfABusyChatAndItsChoices() {
        val flow = ComposeFlow(directory = { emptyList() }, briefs = { true })
        flow.open(listOf(busy))
        flow.move(2) // row 1 is the day summary
        // Opening the chat with briefs on asks the host to summarize all its messages and waits in
        // Loading.
        assertEquals(listOf(Effect.Summarize(busy, busy.messages)), flow.tap())
        assertEquals(Step.Brief(busy, BriefState.Loading), flow.step)
        val event = SuggestedEvent("Almoço", 5_000)
        val place = SuggestedPlace("Lume", "Rua Augusta 10")
        val brief = Brief("Carla chama para almoçar", listOf("Topo!"), event, listOf(place))
        // The result is routed to the step by chat key.
        flow.onBrief(busy.key, BriefState.Ready(brief))
        // Choices come in this order: suggested replies, dictate, the event, the place's map and
        // save, a 30-minute reminder, listen and see messages.
        assertEquals(
            listOf(BriefChoice.SendReply("Topo!"), BriefChoice.Dictate, BriefChoice.Calendar(event), BriefChoice.Map(place),
                BriefChoice.SavePlace(place), BriefChoice.Remind(30), BriefChoice.Listen, BriefChoice.SeeMessages),
            (flow.step as Step.Brief).choices(),
        )
        // Index 2 is the calendar choice; its effect carries the event and the chat title.
        flow.move(2)
        assertEquals(listOf(Effect.AddToCalendar(event, "Carla")), flow.tap())
        flow.onBriefAction(BriefDone.CALENDAR, true)
        // Once the host confirms the calendar action, tapping it again does nothing.
        assertEquals(emptyList<Effect>(), flow.tap()) // done once
        // A failed place save is flagged on the brief.
        flow.onPlaceSaved(place.address, false)
        assertTrue((flow.step as Step.Brief).failed)
        // From 2, moving 3 reaches the reminder at index 5.
        flow.move(3)
        assertEquals(listOf(Effect.RemindToReply(busy, 30)), flow.tap())
        // Back at index 0, the suggested reply goes to review as the draft.
        flow.move(-5)
        flow.tap()
        assertEquals(Step.Review(busy.recipient(), "Topo!"), flow.step)
        flow.back()
        // Backing out of review keeps the set of finished actions.
        assertEquals(setOf(BriefDone.CALENDAR), (flow.step as Step.Brief).done)
        flow.back()
        // Reopened unchanged: the cached brief, no new request.
        flow.move(2)
        // No Summarize effect: the cached brief is shown again.
        assertEquals(emptyList<Effect>(), flow.tap())
        assertEquals(BriefState.Ready(brief), (flow.step as Step.Brief).state)
        flow.onBrief(busy.key, BriefState.Failed(BriefError.OFFLINE))
        // A failed brief leaves only dictating and seeing the messages.
        assertEquals(listOf(BriefChoice.Dictate, BriefChoice.SeeMessages), (flow.step as Step.Brief).choices())
    }

    @Test
    fun daySummaryOpensItsChats() {
        // today pairs each chat with all its messages, so the day summary has something to send.
        val flow = ComposeFlow(directory = { emptyList() }, briefs = { true }, today = { all -> all.map { it to it.messages } })
        flow.open(listOf(bruno))
        flow.move(1)
        // Row 1 is the day summary; tapping requests it with those pairs.
        assertEquals(listOf(Effect.SummarizeDay(listOf(bruno to bruno.messages))), flow.tap())
        assertEquals(Step.Digest(DigestState.Loading), flow.step)
        flow.onDigest(DigestState.Ready(Digest("Bruno quer almoçar.", listOf(DigestItem(bruno.key, "Bruno", "Almoço no Lume")))))
        // One digest item plus a row that speaks the summary makes two choices.
        assertEquals(2, flow.choiceCount())
        flow.move(1)
        assertEquals(listOf(Effect.SpeakText("Bruno quer almoçar.")), flow.tap())
        flow.back()
        // Back from the digest restores the inbox selection to its row.
        assertEquals(1, flow.selected)
        flow.tap()
        flow.onDigest(DigestState.Ready(Digest("x", listOf(DigestItem(bruno.key, "Bruno", "y")))))
        // With a fresh digest the first row, the chat's item, is selected; tapping it stops speech
        // and opens the chat.
        assertEquals(listOf(Effect.StopSpeaking), flow.tap())
        assertEquals(Step.Thread(bruno), flow.step) // one unread is not worth a brief

        val quiet = ComposeFlow(directory = { emptyList() }, briefs = { true })
        quiet.open(listOf(bruno)); quiet.move(1)
        // With today left at its default the day summary has nothing, so there is no request and
        // the digest is Empty.
        assertEquals(emptyList<Effect>(), quiet.tap())
        assertEquals(Step.Digest(DigestState.Empty), quiet.step)
    }

    @Test
    fun photoOfferToTheChatOrSomeoneElse() {
        // Only recent people with a number are offered; the one without is dropped.
        val recent = listOf(Recipient("Ana Souza", "5511911111111"), Recipient("Sem número", null))
        val flow = ComposeFlow(
            directory = { emptyList() },
            recentPeople = { listOf(anaSouza) },
            gallery = { listOf("g:c:i:1", "g:c:i:2") },
        )
        flow.open(listOf(bruno)); flow.move(1); flow.tap()
        val thread = flow.step
        // A photo can be offered while a thread is open; the choices are that chat's recipient,
        // then the recent people, plus one row for someone else.
        assertTrue(flow.offerPhoto("g:o:i:7", recent))
        assertEquals(listOf(brunoTo, recent[0]), (flow.step as Step.PhotoOffer).choices)
        assertEquals(3, flow.choiceCount())
        // Back dismisses the offer and restores the thread and its selection.
        flow.back()
        assertEquals(thread, flow.step)
        assertEquals(1, flow.selected)

        flow.offerPhoto("g:o:i:7", recent)
        // The first choice reviews the offered photo with empty text for the chat.
        flow.tap()
        assertEquals(Step.Review(brunoTo, "", "g:o:i:7"), flow.step)
        flow.move(3) // a photo of its own instead
        assertEquals(listOf(Effect.StopSpeaking, Effect.PullGlassesMedia), flow.tap())
        flow.move(1)
        assertEquals(listOf(Effect.PullGlassesMedia), flow.tap())
        flow.move(1)
        flow.tap()
        // The photo picked from the gallery list replaces the offered one in review.
        assertEquals(Step.Review(brunoTo, "", "g:c:i:2"), flow.step)
        // Sending carries the chosen photo's id and the empty text.
        assertEquals(listOf(Effect.StopSpeaking, Effect.Send(brunoTo, "", "g:c:i:2")), flow.tap())

        flow.open(listOf(bruno))
        flow.offerPhoto("g:o:i:8", emptyList())
        flow.tap() // someone else
        // The new-message step lists recentPeople; row 1 is the first of them and goes to review
        // with the photo.
        assertEquals(Step.NewMessage(listOf(anaSouza)), flow.step)
        flow.move(1)
        flow.tap()
        assertEquals(Step.Review(Recipient.of(anaSouza), "", "g:o:i:8"), flow.step)
    }
}
