/*
 * Tests BriefPrompt and DigestPrompt, which write the text of a summary request and read the
 * answers back. Parsing finds the JSON inside whatever chatter surrounds it, tidies and caps the
 * values, and drops entries that are blank, repeated or of the wrong shape. It returns null when
 * no usable summary is found. Times in requests and answers are local to the given zone.
 */
package io.dalnero.zap.core

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptsTest {
    private val zone = ZoneId.of("America/Sao_Paulo")
    /**
     * Converts a local date-time in that zone to epoch milliseconds.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun briefFromAChattyAnswerOrNone() {
        val answer = """
            Claro! Aqui está o resumo:
            ```json
            {"summary": "Bruno  chama\n para almoçar no Lume", "replies": ["Topo!", "Topo!", " ", "Hoje não dá, mas fica para a semana que vem"],
             "event": {"title": "Almoço", "start": "2026-12-16T12:00", "end": "2026-12-16T11:00", "place": "Lume"},
             "places": [{"name": "Lume", "address": "Rua Augusta 10"}, {"address": "rua augusta 10"}, {"name": "x", "address": "ab"}],
             "task": {"text": "Levar o contrato", "at": "2026-12-16T09:30"}}
            ```
            Qualquer coisa, é só pedir.
        """.trimIndent()
        // The JSON sits in a fenced block between friendly sentences.
        val brief = BriefPrompt.parse(answer, zone)!!
        // Runs of spaces and newlines collapse to single spaces.
        assertEquals("Bruno chama para almoçar no Lume", brief.summary)
        assertEquals("Topo!", brief.replies[0])
        // The duplicate and the blank reply are dropped; the 43-character reply comes back 40
        // characters long, ending in an ellipsis.
        assertEquals("Hoje não dá, mas fica para a semana que…", brief.replies[1])
        assertEquals(2, brief.replies.size)
        // An end time before the start is dropped, leaving it null.
        assertEquals(SuggestedEvent("Almoço", at("2026-12-16T12:00"), null, "Lume"), brief.event)
        // The same address in another case and the entry with a two-letter address are dropped.
        assertEquals(listOf(SuggestedPlace("Lume", "Rua Augusta 10")), brief.places)
        assertEquals(SuggestedTask("Levar o contrato", at("2026-12-16T09:30")), brief.task)

        // No JSON, a blank summary or JSON cut short each give null.
        assertNull(BriefPrompt.parse("Sorry, I can't summarize that.", zone))
        assertNull(BriefPrompt.parse("""{"summary": "   ", "replies": []}""", zone))
        assertNull(BriefPrompt.parse("""{"summary": "cut off", "replies": [""", zone))
        // Values of the wrong type are ignored rather than failing the brief: a string for replies
        // and an unparseable start.
        assertEquals(Brief("ok"), BriefPrompt.parse("""{"summary": "ok", "replies": "yes", "event": {"title": "x", "start": "soon"}}""", zone))
    }

    @Test
    fun briefRequestMarksNewMessagesAndPhotos() {
        // Read up to 08:00, so later messages count as new.
        val chat = ZapConversation("k", "Bruno", messages = emptyList(), readUpToMs = at("2026-12-16T08:00"))
        val messages = listOf(
            ZapMessage("", "Bom dia", at("2026-12-16T07:00")),
            ZapMessage("Bruno", "📷 Foto", at("2026-12-16T09:00"), image = "p1"),
            ZapMessage("Bruno", "", at("2026-12-16T09:01"), voiceSeconds = 12),
        )
        // audioFor holds message index 2, the voice note, which becomes audio #1; me names the
        // wearer's own lines.
        val user = BriefPrompt.user(chat, messages, at("2026-12-16T10:00"), zone, audioFor = setOf(2), me = "Eu").lines()
        assertEquals("NOW: 2026-12-16 10:00 (Wednesday)", user[0])
        assertEquals("    2026-12-16 07:00 Eu: Bom dia", user[3])
        // Messages after the read mark carry the new prefix, and a photo is shown as [photo] in
        // place of its text.
        assertEquals("new 2026-12-16 09:00 Bruno: [photo]", user[4])
        assertEquals("new 2026-12-16 09:01 Bruno: [voice message 12s — audio #1 attached]", user[5])
    }

    @Test
    fun digestFromAChattyAnswerOrNone() {
        val a = ZapConversation("a", "Ana")
        val b = ZapConversation("b", "Bruno", isGroup = true)
        // Chats are named C1, C2 by 1-based position, case-insensitively, so c2 is the second
        // chat.
        val answer = "Here you go: {\"summary\": \"Dia calmo.\\n Bruno  quer almoçar.\", \"items\": [" +
            "{\"chat\": \"c2\", \"line\": \"${"Quer saber do almoço ".repeat(4)}\"}, {\"chat\": \"C9\", \"line\": \"x\"}," +
            "{\"chat\": \"C2\", \"line\": \"dup\"}, {\"chat\": \"C1\", \"line\": \" \"}]} Hope it helps!"
        val digest = DigestPrompt.parse(answer, listOf(a, b))!!
        assertEquals("Dia calmo. Bruno quer almoçar.", digest.summary)
        val item = digest.items.single()
        assertEquals("b" to "Bruno", item.chatKey to item.title)
        // The 84-character line is cut to 70 characters ending in an ellipsis; the unknown C9, the
        // repeated C2 and the blank line are dropped.
        assertEquals(70, item.line.length)
        assertTrue(item.line.endsWith("…"))
        // items given as an object is ignored; a missing summary, no JSON or a cut-off answer
        // gives null.
        assertEquals(Digest("ok"), DigestPrompt.parse("{\"summary\": \"ok\", \"items\": {}}", listOf(a)))
        assertNull(DigestPrompt.parse("{\"items\": []}", listOf(a)))
        assertNull(DigestPrompt.parse("No JSON today", listOf(a)))
        assertNull(DigestPrompt.parse("{\"summary\": \"half", listOf(a)))
    }
}
