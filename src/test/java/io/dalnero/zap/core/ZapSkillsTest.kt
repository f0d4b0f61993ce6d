/*
 * Runs ZapSkills operations against a fixed inbox and directory, in English and UTC, with a clock
 * the test can move. Listing, reading and recent messages answer with plain maps. Sending first
 * answers with a confirmation token and becomes a Send only for the same recipient and text within
 * CONFIRM_TTL_MS.
 */
package io.dalnero.zap.core

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ZapSkillsTest {
    private var now = 1_765_000_000_000L // 2025-12-06 05:46 UTC
    private val min = 60_000L
    private val bruno = ZapConversation(
        "b@s.whatsapp.net", "Bruno Alves", waDigits = "5511987654321",
        messages = listOf(ZapMessage("Bruno", "Almoço?", now - 90 * min), ZapMessage("", "Bora", now - 80 * min), ZapMessage("Bruno", "", now - 5 * min, image = "p")),
    )
    private val family = ZapConversation("f@g.us", "Família", isGroup = true, messages = listOf(ZapMessage("Mãe", "Janta às 8", now - 30 * min)))
    private val anaSouza = ZapConversation("as@s.whatsapp.net", "Ana Souza", waDigits = "5511911111111", messages = listOf(ZapMessage("Ana Souza", "Oi", now - 26 * 60 * min)))
    private val anaLima = ZapConversation("al@s.whatsapp.net", "Ana Lima", canReplyLive = true)
    private val carla = ZapContact("c1", "Carla Dias", phones = listOf("11 91234-5678"))
    /**
     * now is read through a lambda, so advancing the field later ages tokens already handed out.
     */
    private val skills = ZapSkills(
        inbox = { listOf(anaSouza, bruno, family, anaLima) }, directory = { listOf(carla) },
        secret = "secret".toByteArray(), text = ZapText(false), zone = ZoneOffset.UTC, now = { now },
    )

    /**
     * Casts to Done, so any other answer fails the test with a ClassCastException.
     */
    private fun done(operation: String, vararg args: Pair<String, Any?>) =
        (skills.run(operation, mapOf(*args)) as ZapSkills.Answer.Done).data

    @Test
    fun listReadAndRecent() {
        val chats = done(ZapSkills.LIST_CHATS)["chats"] as List<*>
        assertEquals(listOf("Bruno Alves", "Família", "Ana Souza", "Ana Lima"), chats.map { (it as Map<*, *>)["name"] })
        // Bruno's last message has an image and no text, so it reads as [sent a photo], and 05:46
        // minus 5 minutes gives 05:41; can_reply is true from his digits, though canReplyLive is
        // false.
        assertEquals(
            mapOf("chat" to bruno.key, "name" to "Bruno Alves", "group" to false, "last_from" to "Bruno",
                "last_text" to "[sent a photo]", "last_time" to "05:41", "minutes_ago" to 5, "can_reply" to true),
            chats[0],
        )
        // Every word of the filter must match: Ana Lima matches an but not sou.
        assertEquals(listOf("Ana Souza"), (done(ZapSkills.LIST_CHATS, "filter" to "an sou")["chats"] as List<*>).map { (it as Map<*, *>)["name"] })

        // count 2 keeps the last two of three messages, so older_left_out is true, and the
        // wearer's own line reads You.
        val read = done(ZapSkills.READ_CHAT, "name" to "bruno", "count" to 2)
        assertEquals(listOf("You: Bora", "Bruno: [sent a photo]"), (read["messages"] as List<*>).map { (it as Map<*, *>).let { m -> "${m["from"]}: ${m["text"]}" } })
        assertEquals(true, read["older_left_out"])
        // Bora, 80 minutes before 05:46, is 04:26; Ana Souza's message, 26 hours back, falls on
        // the day before and so carries its date, 05/12 03:46.
        assertEquals("04:26", ((done(ZapSkills.READ_CHAT, "chat" to bruno.key)["messages"] as List<*>)[1] as Map<*, *>)["time"])
        assertEquals("05/12 03:46", ((done(ZapSkills.READ_CHAT, "chat" to anaSouza.key)["messages"] as List<*>)[0] as Map<*, *>)["time"])
        val which = skills.run(ZapSkills.READ_CHAT, mapOf("name" to "Ana")) as ZapSkills.Answer.Choose
        assertEquals(ZapSkills.AMBIGUOUS, which.reason)
        assertEquals(listOf(anaSouza.key, anaLima.key).sorted(), which.choices.map { it.ref }.sorted())
        assertEquals(ZapSkills.Answer.Failed(ZapSkills.NO_CHAT), skills.run(ZapSkills.READ_CHAT, mapOf("chat" to "nope")))
        assertEquals(ZapSkills.Answer.Failed(ZapSkills.INVALID_ARGUMENTS), skills.run(ZapSkills.READ_CHAT, emptyMap()))

        // One hour reaches Bruno's photo (5 minutes) and Mãe (30 minutes), newest first; Bora at
        // 80 minutes is out of range.
        val recent = done(ZapSkills.RECENT, "hours" to 1)
        assertEquals(listOf("Bruno", "Mãe"), (recent["messages"] as List<*>).map { (it as Map<*, *>)["from"] })
        assertEquals(3, (done(ZapSkills.RECENT)["messages"] as List<*>).size) // 12 hours, own lines left out
        assertEquals(ZapSkills.Answer.Failed(ZapSkills.UNSUPPORTED), skills.run("delete_chat", emptyMap()))
    }

    @Test
    fun sendTakesAConfirmedFreshToken() {
        // Without confirm, SEND answers with a single choice whose ref is the token, and the
        // prompt shows the trimmed text.
        val ask = skills.run(ZapSkills.SEND, mapOf("name" to "Bruno", "text" to " Chego já ")) as ZapSkills.Answer.Choose
        assertEquals(ZapSkills.CONFIRM, ask.reason)
        assertEquals("To Bruno Alves: “Chego já”", ask.prompt)
        val token = ask.choices.single().ref
        val to = Recipient("Bruno Alves", "5511987654321", bruno.key)
        assertEquals(ZapSkills.Answer.Send(to, "Chego já"), skills.run(ZapSkills.SEND, mapOf("name" to "Bruno", "text" to "Chego já", "confirm" to token)))
        // Another body, another chat, or too late: the token is stale.
        val stale = ZapSkills.Answer.Failed(ZapSkills.STALE_REFERENCE)
        assertEquals(stale, skills.run(ZapSkills.SEND, mapOf("name" to "Bruno", "text" to "Chego amanhã", "confirm" to token)))
        assertEquals(stale, skills.run(ZapSkills.SEND, mapOf("chat" to anaSouza.key, "text" to "Chego já", "confirm" to token)))
        now += ZapSkills.CONFIRM_TTL_MS + 1
        assertEquals(stale, skills.run(ZapSkills.SEND, mapOf("name" to "Bruno", "text" to "Chego já", "confirm" to token)))

        // A directory contact by name, by id; a group without live reply; a chat with only a live reply.
        val carlaAsk = skills.run(ZapSkills.SEND, mapOf("name" to "Carla", "text" to "Oi")) as ZapSkills.Answer.Choose
        // The token from the name lookup also works when Carla is then named by contact id; her
        // digits come from her phone with 55 added, and the recipient carries her contact id.
        assertEquals(ZapSkills.Answer.Send(Recipient("Carla Dias", "5511912345678", contactId = "c1"), "Oi"),
            skills.run(ZapSkills.SEND, mapOf("contact" to "c1", "text" to "Oi", "confirm" to carlaAsk.choices[0].ref)))
        // The group has no digits and no live reply, so sending is refused; Ana Lima has no digits
        // but a live reply, so she gets a confirmation.
        assertEquals(ZapSkills.Answer.Failed(ZapSkills.REPLY_ON_PHONE), skills.run(ZapSkills.SEND, mapOf("chat" to family.key, "text" to "Oi")))
        assertTrue(skills.run(ZapSkills.SEND, mapOf("chat" to anaLima.key, "text" to "Oi")) is ZapSkills.Answer.Choose)
        val who = skills.run(ZapSkills.SEND, mapOf("name" to "Ana", "text" to "Oi")) as ZapSkills.Answer.Choose
        assertEquals(ZapSkills.AMBIGUOUS, who.reason)
        assertTrue(who.choices.all { it.refType == ZapSkills.CHAT_REF })
        assertEquals(ZapSkills.Answer.Failed(ZapSkills.INVALID_ARGUMENTS), skills.run(ZapSkills.SEND, mapOf("name" to "Bruno", "text" to "  ")))
        assertEquals(ZapSkills.Answer.Failed(ZapSkills.NO_CHAT), skills.run(ZapSkills.SEND, mapOf("contact" to "zz", "text" to "Oi")))
    }
}
