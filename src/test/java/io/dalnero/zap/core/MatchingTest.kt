/*
 * Tests ContactMatcher, which ranks contacts against a spoken name, and ComposeParser, which
 * splits a spoken command into recipient and body. Names are compared as Text.tokens, so case,
 * accents, punctuation and word order do not matter. isConfident says whether the best hit can be
 * used without asking.
 */
package io.dalnero.zap.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchingTest {
    private val joao = ZapContact("1", "João da Silva", waIds = listOf("5511911111111"))
    private val thiago = ZapContact("2", "Thiago Gonçalves", phones = listOf("11 92222-2222"))
    private val chris = ZapContact("3", "Christopher Brown", waIds = listOf("14155550100"))
    private val jose = ZapContact("4", "José Martínez", waIds = listOf("34612345678"))
    private val anaMaria = ZapContact("5", "Ana María López", lastUsedMs = 10)
    /**
     * Two contacts share a first name, last used at 10 and 20; the higher lastUsedMs ranks first.
     */
    private val anaSouza = ZapContact("6", "Ana Souza", lastUsedMs = 20)
    private val matcher = ContactMatcher(listOf(joao, thiago, chris, jose, anaMaria, anaSouza))
    private val parser = ComposeParser(matcher)

    private fun best(spoken: String) = matcher.match(spoken).firstOrNull()?.contact

    @Test
    fun namesInThreeLanguagesAndMisspelt() {
        // Tokens are lowercased, stripped of accents and split at hyphens and punctuation.
        assertEquals(listOf("ana", "maria", "lopez"), Text.tokens("Ana María-López!"))
        assertEquals(joao, best("joao"))
        assertEquals(joao, best("Silva João")) // inverted order
        assertEquals(chris, best("Christopher"))
        assertEquals(jose, best("José Martínez"))
        // Spelt as they sound (confident, unlike a mere typo), and one typo.
        for ((spoken, who) in listOf("Tiago" to thiago, "Cristofer" to chris, "Ana Sousa" to anaSouza)) {
            val hits = matcher.match(spoken)
            assertEquals(who, hits.first().contact)
            assertTrue(spoken, matcher.isConfident(hits))
        }
        // One wrong letter still finds a single, confident match.
        val typo = matcher.match("Jose Martinex")
        assertEquals(jose, typo.single().contact)
        assertTrue(matcher.isConfident(typo))
        // Two Anas: found, but not confidently; the one used last comes first.
        val anas = matcher.match("Ana")
        assertEquals(listOf(anaSouza, anaMaria), anas.map { it.contact })
        assertFalse(matcher.isConfident(anas))
        // An unknown name returns no hits.
        assertTrue(matcher.match("Roberto").isEmpty())
        // findName picks the name out of a longer sentence and returns its token with the hits.
        val (name, hits) = matcher.findName("oi, manda pro Thiago")
        assertEquals("thiago", name)
        assertEquals(thiago, hits.first().contact)
    }

    @Test
    fun spokenLinesSplitIntoWhoAndWhat() {
        // A joining word separates who from what; the recipient keeps its spoken form and the body
        // gets a capital.
        val pt = parser.parse("manda mensagem pro João dizendo que chego às 8")!!
        assertEquals("João", pt.recipient)
        assertEquals(joao, pt.matches.first().contact)
        assertEquals("Chego às 8", pt.body)
        // The same split works with English and Spanish joiners.
        val en = parser.parse("send a message to Chris saying I'm late")!!
        assertEquals(chris, en.matches.first().contact)
        assertEquals("I'm late", en.body)
        val es = parser.parse("mándale un mensaje a José que llego tarde")!!
        assertEquals(jose, es.matches.first().contact)
        assertEquals("Llego tarde", es.body)
        // No joiner: the longest confident run of leading words is the name.
        val scan = parser.parse("Ana María López bom dia")!!
        assertEquals(ComposeRequest("Ana María López", matcher.match("Ana María López"), "Bom dia"), scan)
        // An unknown leading word is still taken as the name, with no matches.
        assertEquals(ComposeRequest("Fulano", emptyList(), "Tudo certo"), parser.parse("Fulano tudo certo"))
        // A bare preposition and name gives just the recipient.
        assertEquals("Ana", parser.parse("pra Ana")!!.recipient)
        // Blank input parses to null.
        assertNull(parser.parse("   "))
    }
}
