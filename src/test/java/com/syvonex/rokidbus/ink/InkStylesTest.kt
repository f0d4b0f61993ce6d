package com.syvonex.rokidbus.ink

import com.syvonex.rokidbus.ink.InkStyleToken.Delimiter
import com.syvonex.rokidbus.ink.InkStyleToken.Dimension
import com.syvonex.rokidbus.ink.InkStyleValueKind.COLOR
import com.syvonex.rokidbus.ink.InkStyleValueKind.KEYWORD
import com.syvonex.rokidbus.ink.InkStyleValueKind.NUMBER
import com.syvonex.rokidbus.ink.InkStyleValueKind.SEQUENCE
import com.syvonex.rokidbus.ink.InkStyleValueKind.TRANSFORM
import com.syvonex.rokidbus.ink.InkStyleValueKind.TRANSITION
import com.syvonex.rokidbus.ink.InkStyleValueKind.VARIABLE
import org.junit.Assert.assertEquals
import org.junit.Test

class InkStylesTest {
    @Test
    fun sheetParsesIntoRulesTokensAndKinds() {
        val result = InkStyles.parse(
            """
            /* list { screen } */
            .title { color: #FFF; font-size: 32rpx; }
            .card {
              background: rgba(0, 0, 0, .5); /* dim; */
              margin: 0 -10rpx;
              transform: translateX(10%) rotate(5deg);
              transition: opacity 200ms ease-in;
              color: var(--accent);
              font-family: "Noto; Sans";
              display: flex;
            }
            """.trimIndent(),
        )
        assertEquals(emptyList<InkProblem>(), result.problems)
        assertEquals(listOf("title" to 0, "card" to 1), result.rules.map { it.className to it.sourceOrder })
        val card = result.rules[1].declarations
        assertEquals(
            listOf("background", "margin", "transform", "transition", "color", "font-family", "display"),
            card.keys.toList(),
        )
        assertEquals(
            listOf(COLOR, SEQUENCE, TRANSFORM, TRANSITION, VARIABLE, KEYWORD, KEYWORD),
            card.values.map { it.kind },
        )
        assertEquals(listOf(COLOR, NUMBER), result.rules[0].declarations.values.map { it.kind })
        assertEquals(listOf(InkStyleToken.Color("#FFF")), result.rules[0].declarations.getValue("color").tokens)
        val comma = Delimiter(",")
        assertEquals(
            listOf(InkStyleToken.Function("rgba", listOf(Dimension(0.0, null), comma, Dimension(0.0, null), comma, Dimension(0.0, null), comma, Dimension(0.5, null)))),
            card.getValue("background").tokens,
        )
        assertEquals(listOf(Dimension(0.0, null), Dimension(-10.0, "rpx")), card.getValue("margin").tokens)
        assertEquals("rgba(0, 0, 0, .5)", card.getValue("background").cssText)
        assertEquals(
            listOf(InkStyleToken.Function("var", listOf(InkStyleToken.Identifier("--accent")))),
            card.getValue("color").tokens,
        )
        assertEquals(listOf(InkStyleToken.StringLiteral("Noto; Sans")), card.getValue("font-family").tokens)
    }

    @Test
    fun brokenRulesAreReportedWithTheirPlace() {
        val result = InkStyles.parse(
            """
            .a { width: 10px }
            .b { color #fff; height: 2px; border: 1px solid #ggg; }
            view { margin: 0; }
            .c { top: rgba(1, 2; left: 1px;
            """.trimIndent(),
        )
        assertEquals(
            listOf(
                InkProblem(InkProblemSeverity.ERROR, "expected ':' in 'color #fff'", location = SourceLocation(2, 6)),
                InkProblem(InkProblemSeverity.ERROR, "bad colour '#ggg'", location = SourceLocation(2, 49)),
                InkProblem(InkProblemSeverity.WARNING, "unsupported rule 'view' skipped", location = SourceLocation(3, 1)),
                InkProblem(InkProblemSeverity.ERROR, "unclosed block", location = SourceLocation(4, 4)),
                InkProblem(InkProblemSeverity.ERROR, "expected ')'", location = SourceLocation(4, 32)),
            ),
            result.problems,
        )
        assertEquals(listOf("a", "b", "c"), result.rules.map { it.className })
        assertEquals(setOf("height"), result.rules[1].declarations.keys)

        // A statement that ends in ';' before any block is skipped whole; the rule after it stays.
        val imported = InkStyles.parse("@import \"base.wxss\";\n.title { color: #fff; }\n.body { font-size: 28rpx; }")
        assertEquals(listOf("title", "body"), imported.rules.map { it.className })
        assertEquals(
            listOf(InkProblem(InkProblemSeverity.WARNING, "unsupported rule '@import \"base.wxss\"' skipped", location = SourceLocation(1, 1))),
            imported.problems,
        )
    }
}
