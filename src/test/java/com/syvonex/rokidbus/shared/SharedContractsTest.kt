/*
 * Checks three shared contracts against fixed cases. Glyph names read from the client library's
 * drawable fields, plus three names the app uses, must pass GlyphContract.isWellFormedName, and
 * malformed names must fail it. ImageSurfaceContract.sha256 must return lower-case hex digests. A
 * NoticeSurfacePatch must treat body and lines as alternatives, and must report whether it keeps a
 * notice's actions and interactive flag.
 */
package com.syvonex.rokidbus.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedContractsTest {
    @Test
    fun glyphNamesOfTheLibraryAndTheAppAreWellFormedAndOthersAreNot() {
        // Reflection over the generated R.drawable fields picks up every ic_glyph_ resource, so a
        // new drawable with a bad name fails here. The size check stops the test from passing when
        // reflection finds nothing.
        val drawables = com.syvonex.rokidbus.client.R.drawable::class.java.declaredFields
            .map { it.name }.filter { it.startsWith("ic_glyph_") }.map { it.removePrefix("ic_glyph_") }
        assertTrue(drawables.size > 20)
        (drawables + listOf("reply", "send", "mic")).forEach { assertTrue(it, GlyphContract.isWellFormedName(it)) }
        // The rejected names cover an empty string, upper case, a leading space, punctuation, a
        // leading digit or underscore, a hyphen and a 33-character run.
        listOf("", "Reply", " reply", "send!", "1up", "_x", "ic-glyph", "a".repeat(33))
            .forEach { assertFalse(it, GlyphContract.isWellFormedName(it)) }
    }

    @Test
    fun sha256IsLowerCaseHex() {
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            ImageSurfaceContract.sha256("abc".toByteArray()),
        )
        assertEquals(
            "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
            ImageSurfaceContract.sha256(ByteArray(0)),
        )
    }

    @Test
    fun noticePatchKeepsBodyAndLinesExclusiveAndGuardsInteraction() {
        val reply = NoticeAction("reply", "reply", "Reply")
        val notice = NoticeSurfaceContent("Ana", "hi", "now", actions = listOf(reply))
        // The patch names only title and lines, yet applying it clears the body too. The next
        // assertion shows the reverse: setting a body empties lines.
        val withLines = NoticeSurfacePatch(title = NoticeField(null), lines = NoticeField(listOf("a", "b"))).applyTo(notice)
        assertEquals(notice.copy(title = null, body = null, lines = listOf("a", "b")), withLines)
        assertEquals(withLines.copy(body = "sent", lines = emptyList()), NoticeSurfacePatch(body = NoticeField("sent")).applyTo(withLines))
        // Relabelling the same action still preserves interaction. Emptying the action list, or
        // setting the interactive flag, does not.
        assertTrue(NoticeSurfacePatch(actions = NoticeField(listOf(reply.copy(label = "Answer")))).preservesInteraction(notice))
        assertFalse(NoticeSurfacePatch(actions = NoticeField(emptyList())).preservesInteraction(notice))
        assertFalse(NoticeSurfacePatch(interactive = NoticeField(true)).preservesInteraction(notice))
    }
}
