/*
 * Tests HeadsetFlow, the spoken loop for hearing and answering messages. Four kinds of event drive
 * it: an arriving message, the end of a spoken line, a transcript and a send outcome. Each returns
 * the HeadsetEffects to carry out, while state moves between Idle, Announcing, Confirming and the
 * steps in between. Arrivals while busy wait in a queue that keeps one entry per chat and survives
 * an abort.
 */
package io.dalnero.zap.core

import io.dalnero.zap.core.HeadsetFlow.HeadsetEffect
import io.dalnero.zap.core.HeadsetFlow.Line
import io.dalnero.zap.core.HeadsetFlow.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadsetFlowTest {
    private val bruno = ZapConversation("b", "Bruno", waDigits = "5511987654321")
    private val ana = ZapConversation("a", "Ana", waDigits = "5511911111111")
    /**
     * A group with no digits; its announcement offers no reply.
     */
    private val group = ZapConversation("g", "Família", isGroup = true)
    private val hi = ZapMessage("Bruno", "Chega que horas?", 1)

    @Test
    fun arrivalToSendWithQueuedArrivals() {
        val flow = HeadsetFlow()
        // Idle, so the first arrival is announced at once; true marks that a reply is offered.
        assertEquals(listOf(HeadsetEffect.Say(Line.Announce(bruno, hi, true))), flow.onMessage(bruno, hi))
        // Arrivals wait; a chat that speaks again keeps only its newest line.
        assertEquals(emptyList<HeadsetEffect>(), flow.onMessage(ana, ZapMessage("Ana", "Oi", 2)))
        flow.onMessage(group, ZapMessage("Mãe", "Janta", 3))
        flow.onMessage(ana, ZapMessage("Ana", "Tá aí?", 4))
        // After an announcement a short listen asks whether to reply; after the prompt for the
        // message the listen is long.
        assertEquals(listOf(HeadsetEffect.Listen(long = false)), flow.onSpoken())
        assertEquals(listOf(HeadsetEffect.Say(Line.SayMessage)), flow.onHeard("sim, responder"))
        assertEquals(listOf(HeadsetEffect.Listen(long = true)), flow.onSpoken())
        // The dictation is read back with the chat title and a capital first letter.
        assertEquals(listOf(HeadsetEffect.Say(Line.ReadBack("Bruno", "Chego às oito"))), flow.onHeard("chego às oito"))
        flow.onSpoken()
        assertEquals(listOf(HeadsetEffect.Say(Line.ReadBack("Bruno", "Chego às oito"))), flow.onHeard("repete"))
        flow.onSpoken()
        // Only an explicit go-ahead sends, to the chat's recipient.
        assertEquals(listOf(HeadsetEffect.Send(bruno.recipient(), "Chego às oito")), flow.onHeard("pode mandar"))
        assertEquals(listOf(HeadsetEffect.Say(Line.Outcome(SendOutcome.SENT))), flow.onSendOutcome(SendOutcome.SENT))
        // A second outcome with no send pending is ignored.
        assertEquals(emptyList<HeadsetEffect>(), flow.onSendOutcome(SendOutcome.FAILED))
        // Then the group (no reply offered, so it moves on), then Ana's latest line.
        assertEquals(listOf(HeadsetEffect.Say(Line.Announce(group, ZapMessage("Mãe", "Janta", 3), false))), flow.onSpoken())
        // The earlier arrival from this chat was replaced by its newest line.
        assertEquals(listOf(HeadsetEffect.Say(Line.Announce(ana, ZapMessage("Ana", "Tá aí?", 4), true))), flow.onSpoken())
        flow.onSpoken()
        // Declining ends the exchange and leaves the flow idle.
        assertEquals(listOf(HeadsetEffect.End), flow.onHeard("agora não"))
        assertEquals(State.Idle, flow.state)
    }

    @Test
    fun cancelChangeAndSilence() {
        val flow = HeadsetFlow()
        // quero is taken as yes: the next transcript is the dictation.
        flow.onMessage(bruno, hi); flow.onSpoken(); flow.onHeard("quero"); flow.onSpoken()
        flow.onHeard("chego tarde"); flow.onSpoken()
        // muda while confirming asks for the message again.
        assertEquals(listOf(HeadsetEffect.Say(Line.SayMessage)), flow.onHeard("muda"))
        flow.onSpoken(); flow.onHeard("chego cedo"); flow.onSpoken()
        assertEquals(State.Confirming(bruno, "Chego cedo"), flow.state)
        // Cancelling says so, and the end follows once that line is spoken.
        assertEquals(listOf(HeadsetEffect.Say(Line.Cancelled)), flow.onHeard("não, cancela"))
        assertEquals(listOf(HeadsetEffect.End), flow.onSpoken())
        assertTrue(!flow.isBusy)

        flow.onMessage(bruno, hi); flow.onSpoken()
        // agora sim counts as yes, even though agora não declines.
        assertEquals(listOf(HeadsetEffect.Say(Line.SayMessage)), flow.onHeard("agora sim"))
        flow.onSpoken()
        // A blank transcript is answered with NotHeard.
        assertEquals(listOf(HeadsetEffect.Say(Line.NotHeard)), flow.onHeard("  "))
        flow.onMessage(ana, hi)
        // abort ends at once; a second abort has nothing to end.
        assertEquals(listOf(HeadsetEffect.End), flow.abort())
        assertEquals(emptyList<HeadsetEffect>(), flow.abort())
        // The queue outlives the abort: the next closing line brings Ana on.
        flow.onMessage(bruno, hi); flow.onSpoken()
        // An answer that means nothing closes this turn, and the queued chat is announced next.
        flow.onHeard("hmm")
        assertEquals(State.Announcing(ana, hi), flow.state)
    }
}
