/*
 * Drives a ComposeFlow through inbox, reader, options, dictation, brief, digest, audio and photo
 * steps and checks what ScreenMaker draws for each, using English text. Each test opens the flow
 * once, then moves and taps as the wearer would or feeds it results for speech, sending, briefs,
 * places and audio, rendering the current step and selection after each step.
 */
package io.dalnero.zap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenMakerTest {
    private val text = ZapText(pt = false)
    private val maker = ScreenMaker(text)
    private val fine = ScreenMaker.Status(ttsProblem = false, notificationAccessGranted = true, aiUndecided = false)
    private val now = System.currentTimeMillis()
    /**
     * 16 characters repeated 8 times make 128, long enough for the chat reader to cut it with …
     * while the full reader shows it whole.
     */
    private val long = "Dinner tonight? ".repeat(8)

    /**
     * Group chats get no WhatsApp digits; the others take the part of the key before @. A
     * readUpToMs of 0 leaves every message unread.
     */
    private fun chat(key: String, title: String, vararg messages: ZapMessage, group: Boolean = false) =
        ZapConversation(key, title, group, if (group) null else key.substringBefore('@'), messages.toList(), 0L, false)

    /**
     * The middle message has an empty sender, the wearer's own line shown as text.me, so Ana's
     * unread badge counts 2 of 3.
     */
    private val ana = chat(
        "5511999@s.whatsapp.net", "Ana",
        ZapMessage("Ana", "Hi", now - 3000), ZapMessage("", "All good?", now - 2000), ZapMessage("Ana", long, now - 1000),
    )

    private fun screen(flow: ComposeFlow) = maker.make(flow.step, flow.selected, fine)

    /** A card whose rows are the flow's choices, the selected one marked. */
    private fun card(flow: ComposeFlow, maker: ScreenMaker = this.maker, status: ScreenMaker.Status = fine): Screen.Card {
        val card = maker.make(flow.step, flow.selected, status) as Screen.Card
        assertEquals(flow.choiceCount(), card.rows.size)
        // An empty card must have no row marked; otherwise exactly the row at flow.selected is.
        assertEquals(if (card.rows.isEmpty()) emptyList() else listOf(flow.selected), card.rows.indices.filter { card.rows[it].selected })
        return card
    }

    private fun Screen.Card.texts() = rows.map { it.text }

    @Test
    fun inboxThreadOptionsReviewDone() {
        val team = chat("123@g.us", "Team", ZapMessage("Bob", "Standup", now - 500), group = true)
        val flow = ComposeFlow(directory = { emptyList() })
        flow.open(listOf(ana, team))
        var card = card(flow)
        // The new-message row comes first, then the chats in the order passed to open; a group
        // row's sub is sender: text.
        assertEquals(listOf(text.newMessage, "Ana", "Team"), card.texts())
        assertEquals("2", card.rows[1].badge)
        assertEquals("Bob: Standup", card.rows[2].sub)

        // The status lines: no access, trouble speaking, the AI hint.
        val troubled = ScreenMaker.Status(ttsProblem = true, notificationAccessGranted = false, aiUndecided = true)
        card = card(flow, status = troubled)
        assertEquals(text.noAccess, card.subtitle)
        assertTrue(card.footer!!.contains(text.voiceHelp))
        assertEquals(text.aiHint, card(flow, status = fine.copy(aiUndecided = true)).footer)

        // A short reach shows fewer rows, following the selected one.
        flow.move(2)
        // With a reach calibration of 200 only a window of rows fits, and with Team selected the
        // window ends on it.
        val reach = ScreenMaker(text, reachCalibration = 200).make(flow.step, flow.selected, fine) as Screen.Card
        assertTrue(reach.rows.size < flow.choiceCount())
        assertTrue(reach.rows.last().selected)

        flow.move(-1)
        flow.tap()
        val reader = screen(flow) as Screen.Reader
        assertEquals("Ana", reader.title)
        // Each message gives a speaker segment, then a text segment; only the newest, cut long
        // line is emphasized.
        assertEquals(listOf("Ana", "Hi", text.me, "All good?", "Ana"), reader.segments.take(5).map { it.text })
        assertTrue(reader.segments.last().emphasis && reader.segments.last().text.endsWith("…"))
        assertEquals(1, reader.segments.count { it.emphasis })
        assertEquals(text.readerFooter(false), reader.footer)

        // Tapping the reader opens the chat's options; move(3) reaches readFull, whose reader
        // shows long uncut, and back returns to the options card.
        flow.tap()
        card = card(flow)
        assertEquals(listOf(text.replyRow, text.react, text.readAloud, text.readFull, text.sendPhoto), card.texts())
        flow.move(3)
        flow.tap()
        val full = screen(flow) as Screen.Reader
        assertTrue(full.segments.any { it.text == long })
        assertEquals(text.listenAgain, full.footer)
        flow.back()
        card(flow)

        // From readFull, move(-3) returns to replyRow: dictation shows the partial text as
        // subtitle, and the final text leads to the review rows, whose first, send, is tapped.
        flow.move(-3)
        flow.tap()
        card = card(flow)
        assertEquals(text.to("Ana"), card.title)
        assertEquals(text.listening, card.footer)
        flow.onSpeechPartial("see you")
        assertEquals("see you", card(flow).subtitle)
        flow.onSpeechFinal("see you at five")
        card = card(flow)
        assertEquals(listOf(text.send, text.listen, text.redo, text.attachPhoto), card.texts())
        flow.tap()
        assertEquals(text.sending, card(flow).footer)
        // A failed send replaces the rows with one alert row that leads back to the chats.
        flow.onSendOutcome(SendOutcome.FAILED)
        card = card(flow)
        assertEquals(Row(text.failed, text.backToChats, tone = Tone.ALERT, selected = true), card.rows[0])

        // A new message by name that was not heard: a note with another go.
        flow.tap()
        flow.tap()
        card = card(flow)
        assertEquals(listOf(text.sayName), card.texts())
        assertEquals(text.noRecent, card.subtitle)
        flow.tap()
        flow.onSpeechFinal(" ")
        card = card(flow)
        assertEquals(text.appTitle, card.title)
        assertEquals(Row(text.noSpeech, text.tryAgain, tone = Tone.ALERT, selected = true), card.rows[0])
    }

    @Test
    fun briefAndDigest() {
        // With these lambdas the inbox gains the digest row, and opening Ana shows her brief
        // rather than the reader.
        val flow = ComposeFlow(
            directory = { emptyList() },
            briefs = { true },
            today = { chats -> chats.map { it to it.messages } },
        )
        val busy = ana.copy(messages = ana.messages + ZapMessage("Ana", "Call me", now - 500))
        flow.open(listOf(busy))
        assertEquals(listOf(text.newMessage, text.digestRow, "Ana"), card(flow).texts())
        flow.move(2)
        flow.tap()
        assertEquals(listOf(text.seeMessages(4)), card(flow).texts())
        assertEquals(text.briefLoading(4, 0), card(flow).subtitle)
        flow.onBrief(busy.key, BriefState.Failed(BriefError.OFFLINE))
        var card = card(flow)
        assertEquals(listOf(text.briefFailedTitle, text.briefError(BriefError.OFFLINE)), listOf(card.title, card.subtitle))
        assertEquals(listOf(text.dictate, text.seeMessages(4)), card.texts())

        val place = SuggestedPlace("Cafe", "Rua 1")
        flow.onBrief(busy.key, BriefState.Ready(Brief("Ana asks about dinner", listOf("Yes"), places = listOf(place), messages = 4, voiceMissing = 1)))
        card = card(flow)
        // voiceMissing = 1 surfaces as the voiceLeftOut footer; the ready rows add a quick reply
        // per suggestion and map, save and remind actions for the place.
        assertEquals(listOf(text.briefTitle(4, 0), "Ana asks about dinner", text.voiceLeftOut(1)), listOf(card.title, card.subtitle, card.footer))
        assertEquals(
            listOf(
                text.quickReply("Yes"), text.dictate, text.openMap("Cafe"), text.savePlace("Cafe", false),
                text.remind(BriefRules.REMIND_MINUTES, false), text.listenBrief, text.seeMessages(4),
            ),
            card.texts(),
        )
        // move(3) selects savePlace; a true result relabels that row as saved, and a false one
        // sets the actionFailed footer.
        flow.move(3)
        flow.tap()
        flow.onPlaceSaved("Rua 1", true)
        assertEquals(text.savePlace("Cafe", true), card(flow).rows[3].text)
        flow.onPlaceSaved("", false)
        assertEquals(text.actionFailed, card(flow).footer)

        flow.back()
        flow.move(1)
        flow.tap()
        assertEquals(text.digestLoading, card(flow).subtitle)
        // Each digest item becomes a row, followed by listenBrief, and the footer repeats the two
        // counts the digest carries.
        flow.onDigest(DigestState.Ready(Digest("Busy day", listOf(DigestItem(ana.key, "Ana", "Dinner?")), 1, 3)))
        card = card(flow)
        assertEquals(listOf("Ana", text.listenBrief), card.texts())
        assertEquals(text.digestCount(1, 3), card.footer)
    }

    @Test
    fun audioAndPhotos() {
        val bia = chat(
            "5511777@s.whatsapp.net", "Bia",
            ZapMessage("Bia", "🎤", now - 2000, voiceSeconds = 75), ZapMessage("Bia", "📷 Foto", now - 1000, image = "img-1"),
        )
        val flow = ComposeFlow(directory = { emptyList() }, gallery = { listOf("g:c:v:9") })
        flow.open(listOf(bia))
        flow.move(1)
        flow.tap()
        flow.tap()
        // The newest message has an image, so the options start with seeThisPhoto; tapping it
        // shows img-1 captioned Bia, with a photoGone alert card as its missing screen.
        assertEquals(listOf(text.seeThisPhoto, text.replyRow, text.react, text.sendPhoto), card(flow).texts())
        flow.tap()
        val photo = screen(flow) as Screen.Picture
        assertEquals(listOf("img-1", text.seePhotos(1), "Bia"), listOf(photo.photoKey, photo.title, photo.caption))
        assertEquals(Row(text.photoGone, tone = Tone.ALERT), photo.missing.rows.single())

        flow.back()
        flow.move(1)
        flow.tap()
        assertEquals(text.playThisAudio, card(flow).rows[0].text)
        // Playing goes to loading (its sub ends with the 75-second length), then stopAudio once
        // started, then back to play with an alert sub on NO_HEADPHONES.
        flow.tap()
        var row = card(flow).rows.single()
        assertEquals(text.loadingAudio, row.text)
        assertTrue(row.sub!!.endsWith(text.voiceRow(75)))
        flow.onAudioStarted()
        assertEquals(text.stopAudio, card(flow).rows[0].text)
        flow.onAudioFailed(Note.NO_HEADPHONES)
        row = card(flow).rows.single()
        assertEquals(listOf(text.playAudio, text.noHeadphones, Tone.ALERT), listOf(row.text, row.sub, row.tone))

        // A fresh glasses photo offered over the audio, sent to Bob with a gallery video instead.
        flow.offerPhoto("g:o:i:7", listOf(Recipient("Bob", "5511888")))
        val offer = screen(flow) as Screen.Picture
        assertEquals(listOf(text.photoOffer, text.sendTo("Bob"), text.photoOfferHint), listOf(offer.title, offer.caption, offer.footer))
        flow.tap()
        var card = card(flow)
        assertEquals(listOf(text.sayCaption, text.changePhoto, text.photoAttached), card.texts().drop(2) + card.rows[3].sub)
        // changePhoto offers camera and gallery; move(1) picks gallery, whose single key is shown
        // with its caption parts joined by " · ".
        flow.move(3)
        flow.tap()
        assertEquals(listOf(text.camera, text.gallery), card(flow).texts())
        flow.move(1)
        flow.tap()
        val chosen = screen(flow) as Screen.Picture
        assertEquals(text.changePhoto, chosen.title)
        assertEquals(listOf(text.to("Bob"), text.fromPhone, text.video).joinToString(" · "), chosen.caption)
    }
}
