package com.syvonex.rokidbus.ink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InkWireTest {
    private val card = RenderNode(
        id = "card", type = "view",
        attributes = mapOf("n" to 3, "ratio" to 1.5, "on" to true, "none" to null, "list" to listOf(1, "a", mapOf("k" to "v"))),
        style = mapOf("color" to "#fff", "margin" to "0 10rpx"),
        events = mapOf("tap" to InkActionBinding(true, "open"), "longpress" to InkActionBinding(false, "menu")),
        dataset = mapOf("row" to 2, "key" to "a\"b\n"),
        children = listOf(RenderNode("title", "text", text = "Hi / there"), RenderNode("empty", "text", text = "")),
    )

    @Test
    fun documentAndPatchSurviveTheWire() {
        assertEquals(
            """{"doc":"d","rev":0,"roots":[{"id":"a","t":"text","x":"hi"}],"v":1}""",
            RenderDocument(listOf(RenderNode("a", "text", text = "hi")), documentId = "d").toWireJson(),
        )
        val document = RenderDocument(listOf(card, RenderNode("footer", "view")), mapOf("title" to "Inbox", "n" to 2), "doc-1", 7)
        val decoded = RenderDocument.fromWireJson(document.toWireJson())
        assertEquals(emptyList<InkProblem>(), decoded.problems)
        assertEquals(document, decoded.value)

        val patch = RenderPatch(
            listOf(
                RenderChange.NodeAdded("new", "card", 1, card.copy(id = "new")),
                RenderChange.NodeAdded("top", null, 0, RenderNode("top", "view")),
                RenderChange.NodeRemoved("footer", null, 1),
                RenderChange.NodeMoved("title", "card", 0, 1),
                RenderChange.TextChanged("title", "Bye"),
                RenderChange.AttributeChanged("card", "n", listOf(1, 2)),
                RenderChange.AttributeChanged("card", "none", null),
                RenderChange.StyleChanged("card", "color", "rgba(0,0,0,.5)"),
                RenderChange.StyleChanged("card", "margin", null),
                RenderChange.EventChanged("card", "tap", InkActionBinding(false, "close")),
                RenderChange.EventChanged("card", "longpress", null),
                RenderChange.DatasetChanged("card", "row", 3),
            ),
            "doc-1", 7, 8,
        )
        val decodedPatch = RenderPatch.fromWireJson(patch.toWireJson())
        assertEquals(emptyList<InkProblem>(), decodedPatch.problems)
        assertEquals(patch, decodedPatch.value)
    }

    @Test
    fun breachesAndMalformedPartsAreErrors() {
        fun errorsOf(result: InkWireDecodeResult<*>) =
            result.problems.filter { it.severity == InkProblemSeverity.ERROR }.map { it.path }

        val big = RenderDocument(listOf(RenderNode("a", "text", text = "x".repeat(InkWireLimits.MAX_DOCUMENT_BYTES))), documentId = "d")
        val tooBig = RenderDocument.fromWireJson(big.toWireJson())
        assertEquals(listOf("$"), errorsOf(tooBig))
        assertEquals(emptyList<RenderNode>(), tooBig.value.roots)
        assertTrue(RenderDocument.fromWireJson("{\"v\":1,\"doc\":").hasErrors)
        assertTrue(RenderPatch.fromWireJson("[]").hasErrors)

        // Bad parts are dropped and named; the rest of the payload survives.
        var deep = RenderNode("leaf", "view")
        repeat(InkWireLimits.MAX_DEPTH) { deep = RenderNode("n$it", "view", children = listOf(deep)) }
        val styles = (0..InkWireLimits.MAX_STYLES).associate { "p$it" to "1px" }
        var nested: Any? = 1
        repeat(InkWireLimits.MAX_JSON_VALUE_DEPTH + 1) { nested = listOf(nested) }
        val document = RenderDocument(
            listOf(
                RenderNode("i".repeat(InkWireLimits.MAX_NODE_ID_CHARS + 1), "view"),
                RenderNode("styled", "view", style = styles, attributes = mapOf("deep" to nested)),
                deep,
            ),
            documentId = "d",
        )
        val decoded = RenderDocument.fromWireJson(document.toWireJson())
        assertEquals(
            listOf("$.roots[0].id", "$.roots[1].a.deep" + "[0]".repeat(InkWireLimits.MAX_JSON_VALUE_DEPTH), "$.roots[1].s") +
                ("$.roots[2]" + ".c[0]".repeat(InkWireLimits.MAX_DEPTH)),
            errorsOf(decoded),
        )
        assertEquals(listOf("styled", "n${InkWireLimits.MAX_DEPTH - 1}"), decoded.value.roots.map { it.id })
        assertEquals(InkWireLimits.MAX_STYLES, decoded.value.roots[0].style.size)

        val patch = RenderPatch.fromWireJson(
            """{"v":1,"doc":"d","baseRev":1,"targetRev":2,"changes":[{"id":"a","op":"spin"},""" +
                """{"id":"a","op":"text","value":"ok"},{"id":"a","op":"move","parent":null,"from":0}]}""",
        )
        assertEquals(listOf("$.changes[0].op", "$.changes[2].to"), errorsOf(patch))
        assertEquals(listOf(RenderChange.TextChanged("a", "ok")), patch.value.changes)
    }
}
