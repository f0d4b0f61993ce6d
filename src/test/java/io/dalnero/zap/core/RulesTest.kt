/*
 * Checks the core rules with literal inputs: merging and pruning conversations, turning WhatsApp
 * ids and dialed numbers into bare digits, toning and choosing reactions, and building the
 * recent-people list from chats and contacts.
 */
package io.dalnero.zap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    private val day = 86_400_000L

    @Test
    fun inboxMergesAndPrunes() {
        val stored = ZapConversation("k", "Bruno", waDigits = "5511987654321", readUpToMs = 5_000,
            messages = listOf(ZapMessage("Bruno", "Oi", 60_000 + 5_000), ZapMessage("Bruno", "Tudo?", 30_000)))
        val incoming = ZapConversation("k", "Bruno A.", readUpToMs = 1_000, canReplyLive = true,
            messages = listOf(ZapMessage("Bruno", "Oi", 60_000 + 50_000), ZapMessage("Bruno", "Oi", 120_000 + 1_000)))
        // The 60_000 + offset times put the stored Oi and the first incoming Oi in one minute, so
        // that copy is dropped while the Oi at 121_000 stays; maxMessages = 2 then drops Tudo? at
        // 30_000. The incoming title and live flag win, the stored digits survive because incoming
        // has none, and readUpToMs keeps the larger 5_000.
        assertEquals(
            ZapConversation("k", "Bruno A.", false, "5511987654321",
                listOf(ZapMessage("Bruno", "Oi", 65_000), ZapMessage("Bruno", "Oi", 121_000)), 5_000, true),
            InboxRules.merge(stored, incoming, maxMessages = 2),
        )
        assertEquals(incoming, InboxRules.merge(null, incoming))

        val now = 100 * day
        val old = ZapConversation("o", "Old", messages = listOf(ZapMessage("O", "x", now - 8 * day)))
        val edge = ZapConversation("e", "Edge", messages = listOf(ZapMessage("E", "x", now - 7 * day), ZapMessage("E", "y", now - 9 * day)))
        val fresh = ZapConversation("f", "Fresh", messages = listOf(ZapMessage("F", "x", now - 1)))
        // The 7-day window is inclusive: old (8 days) goes, edge keeps only its 7-day message, and
        // chats come newest first, which is why a cap of one keeps only fresh.
        assertEquals(listOf(fresh, edge.copy(messages = edge.messages.take(1))), InboxRules.prune(listOf(old, edge, fresh), now))
        assertEquals(listOf(fresh), InboxRules.prune(listOf(old, edge, fresh), now, maxConversations = 1))
    }

    @Test
    fun phoneNumbersToWhatsAppDigits() {
        assertEquals("5511912345678", PhoneNumbers.fromWhatsAppJid("5511912345678@s.whatsapp.net"))
        assertNull(PhoneNumbers.fromWhatsAppJid("120363025@g.us"))
        assertNull(PhoneNumbers.fromWhatsAppJid("5511912345678"))
        assertNull(PhoneNumbers.fromWhatsAppJid("1234@s.whatsapp.net"))
        // With 55 as the default country code, a national number gains 55, the + or 00 prefix and
        // a leading 0 (with the two digits after it in 0 21) are dropped, and a number without
        // area code or without digits gives null.
        val br = mapOf(
            "(11) 91234-5678" to "5511912345678", "+55 11 91234-5678" to "5511912345678", "0055 11 91234 5678" to "5511912345678",
            "011 91234-5678" to "5511912345678", "0 21 11 91234-5678" to "5511912345678", "55 11 3456-7890" to "551134567890",
            "+1 (415) 555-0100" to "14155550100", "91234-5678" to null, "ramal" to null, "" to null,
        )
        for ((raw, digits) in br) assertEquals(raw, digits, PhoneNumbers.toWhatsAppDigits(raw))
        // A given country code replaces 55: the trunk 0 of 07911 gives way to 44, and a number
        // already starting with 44 is kept.
        assertEquals("447911123456", PhoneNumbers.toWhatsAppDigits("07911 123456", "44"))
        assertEquals("447911123456", PhoneNumbers.toWhatsAppDigits("447911123456", "44"))
        assertEquals("5511912345678", ZapContact("x", "X", phones = listOf("ramal", "(11) 91234-5678")).target())
    }

    @Test
    fun reactionsTakeToneAndChoice() {
        val like = Reaction("👍", "Like")
        assertEquals("👍🏽", Reactions.withTone(like, SkinTone.MEDIUM).emoji)
        assertEquals(like, Reactions.withTone(like, SkinTone.DEFAULT))
        assertEquals(Reaction("❤️", "Love"), Reactions.withTone(Reaction("❤️", "Love"), SkinTone.DARK))
        // The unknown x and the second 🔥 are dropped, saved order is kept, 👍 takes the light tone,
        // and true gives the label Curtir instead of Like.
        assertEquals(listOf(Reaction("🔥", "Top"), Reaction("👍🏻", "Curtir")), Reactions.chosen(listOf("🔥", "x", "🔥", "👍"), SkinTone.LIGHT, true))
        assertEquals(Reactions.defaults(false), Reactions.chosen(listOf("nope"), SkinTone.DEFAULT, false))
        assertEquals(Reactions.MAX, Reactions.chosen(Reactions.palette(true).map { it.emoji }, SkinTone.DEFAULT, true).size)
        assertEquals("g:o:v:42", GalleryKey.parse("g:o:v:42").toString())
        assertNull(GalleryKey.parse("g:x:v:42"))
    }

    @Test
    fun recentPeopleFromChatsAndContacts() {
        val bruno = ZapConversation("b", "Bruno", waDigits = "5511987654321", messages = listOf(ZapMessage("Bruno", "Oi", 3_000)))
        val group = ZapConversation("g", "Família", isGroup = true, messages = listOf(ZapMessage("Mãe", "Oi", 4_000)))
        val ze = ZapConversation("z", "Zé", messages = listOf(ZapMessage("Zé", "Oi", 1_000)))
        val brunoContact = ZapContact("c1", "Bruno Alves", phones = listOf("(11) 98765-4321"), starred = true, lastUsedMs = 5_000)
        val carla = ZapContact("c2", "Carla", waIds = listOf("5511912345678"), lastUsedMs = 2_000)
        val never = ZapContact("c3", "Nunca", waIds = listOf("5511900000000"))
        // bruno's digits match brunoContact's phone, so they merge into one wa: entry with the
        // chat's name and key and the contact's phones, star and later use (5_000 over 3_000); the
        // group is skipped, and Zé, without digits, becomes chat:z.
        val people = RecentPeople.build(listOf(bruno, group, ze), listOf(brunoContact, carla, never), limit = 3)
        assertEquals(
            listOf(
                ZapContact("wa:5511987654321", "Bruno", listOf("5511987654321"), listOf("(11) 98765-4321"), true, 5_000, "b"),
                carla,
                ZapContact("chat:z", "Zé", lastUsedMs = 1_000, conversationKey = "z"),
            ),
            people,
        )
        assertEquals(2, RecentPeople.build(listOf(bruno, group, ze), listOf(brunoContact, carla), limit = 2).size)
        // A directory entry with carla's WhatsApp id only adds its star to the recent carla, whose
        // id c2 stays; unmatched contacts follow the recent ones.
        val all = RecentPeople.withDirectory(listOf(carla), listOf(never, carla.copy(id = "c9", starred = true)))
        assertEquals(listOf(carla.copy(starred = true), never), all)
    }
}
