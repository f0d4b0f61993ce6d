/*
 * Parses a WXSS sheet into class rules and problems. The sheet's comments are first blanked to
 * spaces so that offsets stay valid. parse then walks top-level rules by scanning for '{', '}' or
 * ';' outside strings and parentheses, and matches blocks with blockEnd. rule splits a block into
 * declarations. Each declaration is lexed into tokens by Lexer and classed by kindOf. Every
 * problem is mapped from its offset to a line and column in the original source.
 */
package com.syvonex.rokidbus.ink

import com.syvonex.rokidbus.ink.InkStyleToken as Token

/** The class rules of a sheet in source order, and what was wrong in it. */
data class InkStyleParseResult(
    val rules: List<InkStyleRule>,
    val problems: List<InkProblem>,
)

/**
 * Parses the class rules `.name { property: value; }` of a WXSS sheet. Malformed declarations are
 * left out with an ERROR problem; rules of other kinds (other selectors, at-rules, nested blocks)
 * are skipped with a WARNING.
 */
class WxssParser(private val source: String) {
    /**
     * Problems and rules accumulate across calls to parse, and parse returns copies of them.
     */
    private val problems = mutableListOf<InkProblem>()
    private val rules = mutableListOf<InkStyleRule>()

    // Comments become spaces (newlines kept), so every offset into text is one into source.
    private val text = COMMENT.replace(source) { comment ->
        if (comment.value.length < 4 || !comment.value.endsWith("*/")) problem(comment.range.first, "unclosed comment")
        comment.value.replace(NOT_NEWLINE, " ")
    }

    fun parse(): InkStyleParseResult {
        var pos = skipSpace(0, text.length)
        while (pos < text.length) {
            val open = scan(pos, "{};", text.length)
            // With no stop character left, the rest is reported once. Resuming at text.length+1
            // then ends the loop.
            if (open == text.length) {
                problem(pos, "expected '{'")
            } else if (text[open] == '}') {
                problem(open, "unexpected '}'")
            } else if (text[open] == ';') {
                // A statement ending in ';' before any block, such as an at-rule, is skipped with
                // a warning.
                problem(pos, "unsupported rule '${text.substring(pos, open).trim()}' skipped", InkProblemSeverity.WARNING)
            } else {
                val close = blockEnd(open)
                if (close == text.length) problem(open, "unclosed block")
                rule(pos, text.substring(pos, open).trim(), open + 1, close)
                pos = close
            }
            // After a block, pos is its closing '}', so parsing resumes just past it. Otherwise it
            // resumes just past the stop character found.
            pos = skipSpace(maxOf(pos, open) + 1, text.length)
        }
        return InkStyleParseResult(rules.toList(), problems.toList())
    }

    private fun rule(start: Int, selector: String, from: Int, to: Int) {
        // The selector must be one class such as ".a-b". A block holding a nested '{' is skipped
        // whole.
        if (!CLASS_SELECTOR.matches(selector) || scan(from, "{", to) < to) {
            problem(start, "unsupported rule '$selector' skipped", InkProblemSeverity.WARNING)
            return
        }
        val declarations = LinkedHashMap<String, InkStyleValue>()
        var pos = from
        while (pos < to) {
            val end = scan(pos, ";", to)
            declaration(pos, end)?.let { (name, value) ->
                if (declarations.size < InkWireLimits.MAX_STYLES || name in declarations) declarations[name] = value
                else problem(pos, "more than ${InkWireLimits.MAX_STYLES} declarations")
            }
            pos = end + 1
        }
        // The index is the rule's position among accepted rules, and the leading '.' is dropped
        // from the name.
        rules += InkStyleRule(selector.substring(1), declarations, rules.size)
    }

    private fun declaration(from: Int, to: Int): Pair<String, InkStyleValue>? {
        val start = skipSpace(from, to)
        // An empty declaration, such as the one between ";;", is ignored without a problem.
        if (start == to) return null
        val colon = scan(start, ":", to)
        val name = text.substring(start, colon).trim()
        if (colon == to) return null.also { problem(start, "expected ':' in '$name'") }
        if (!PROPERTY.matches(name)) return null.also { problem(start, "bad property name '$name'") }
        val valueStart = skipSpace(colon + 1, to)
        val cssText = text.substring(valueStart, to).trim()
        if (cssText.isEmpty()) return null.also { problem(colon, "missing value of '$name'") }
        if (cssText.length > InkWireLimits.MAX_STYLE_VALUE_CHARS) {
            return null.also { problem(valueStart, "value longer than ${InkWireLimits.MAX_STYLE_VALUE_CHARS} chars") }
        }
        val errors = problems.size
        val tokens = Lexer(cssText, valueStart).tokens(nested = false)
        // Any problem the lexer reports drops the declaration.
        if (problems.size > errors) return null
        return name to InkStyleValue(cssText, kindOf(tokens), tokens)
    }

    /**
     * base is the value's offset in text, so lexer problems point into the source.
     */
    private inner class Lexer(private val css: String, private val base: Int) {
        private var at = 0

        fun tokens(nested: Boolean): List<Token> {
            val tokens = mutableListOf<Token>()
            while (true) {
                while (at < css.length && css[at].isWhitespace()) at++
                if (at == css.length) return tokens.also { if (nested) problem(base + at, "expected ')'") }
                val c = css[at]
                if (c == ')') {
                    if (nested) return tokens.also { at++ }
                    // At top level, a ')' is reported, then lexed below as a delimiter.
                    problem(base + at, "unexpected ')'")
                }
                tokens += when {
                    c == '"' || c == '\'' -> string(c)
                    // HASH can match an empty word, so it always matches at '#'. A bad colour such
                    // as "#12" is reported but still becomes a token.
                    c == '#' -> HASH.matchAt(css, at)!!.value.let { color ->
                        if (!HEX_COLOR.matches(color)) problem(base + at, "bad colour '$color'")
                        at += color.length
                        Token.Color(color)
                    }
                    else -> NUMBER.matchAt(css, at)?.let { number ->
                        at += number.value.length
                        // "10px" gives Dimension(10.0, "px"), "50%" gives unit "%", and "0.5"
                        // gives a null unit.
                        Token.Dimension(number.groupValues[1].toDouble(), number.groupValues[2].ifEmpty { null })
                    } ?: IDENTIFIER.matchAt(css, at)?.let { identifier ->
                        at += identifier.value.length
                        if (css.getOrNull(at) != '(') Token.Identifier(identifier.value)
                        else at++.let { Token.Function(identifier.value, tokens(nested = true)) }
                    } ?: Token.Delimiter(c.toString()).also { at++ }
                }
            }
        }

        private fun string(quote: Char): Token {
            val start = at++
            val value = StringBuilder()
            while (at < css.length && css[at] != quote) {
                // A backslash keeps the next character and drops itself, so 'a\'b' gives a'b.
                if (css[at] == '\\' && at + 1 < css.length) at++
                value.append(css[at++])
            }
            if (at == css.length) problem(base + start, "unclosed string") else at++
            return Token.StringLiteral(value.toString())
        }
    }

    private fun kindOf(tokens: List<Token>): InkStyleValueKind {
        val single = tokens.singleOrNull()
        return when {
            single is Token.Dimension -> InkStyleValueKind.NUMBER
            // The first matching case wins, so a lone "0.3s" is NUMBER. "opacity 0.3s ease" is
            // TRANSITION, and "translateX(1px) rotate(5deg)" is TRANSFORM.
            single is Token.Color || single is Token.Function && single.name in COLOR_FUNCTIONS -> InkStyleValueKind.COLOR
            single is Token.Function && single.name == "var" -> InkStyleValueKind.VARIABLE
            tokens.all { it is Token.Function && TRANSFORM_FUNCTION.matches(it.name) } -> InkStyleValueKind.TRANSFORM
            tokens.any { it is Token.Dimension && it.unit in TIME_UNITS } -> InkStyleValueKind.TRANSITION
            single is Token.Identifier || single is Token.StringLiteral -> InkStyleValueKind.KEYWORD
            else -> InkStyleValueKind.SEQUENCE
        }
    }

    /** The first of [stops] in from until to, outside strings and parentheses; to when none. */
    private fun scan(from: Int, stops: String, to: Int): Int {
        var pos = from
        var parens = 0
        while (pos < to) {
            val c = text[pos]
            when {
                c == '"' || c == '\'' -> {
                    pos++
                    while (pos < to && text[pos] != c) pos += if (text[pos] == '\\') 2 else 1
                }
                c == '(' -> parens++
                c == ')' -> parens--
                parens <= 0 && c in stops -> return pos
            }
            pos++
        }
        return to
    }

    /** The '}' closing the block opened at [open], or the end of the text. */
    private fun blockEnd(open: Int): Int {
        var depth = 0
        var pos = open
        while (pos < text.length) {
            // The scan moves from brace to brace, counting depth, so in "{a{}}" the outer '{' is
            // closed by the last '}'.
            if (text[pos] == '{') depth++ else if (--depth == 0) return pos
            pos = scan(pos + 1, "{}", text.length)
        }
        return text.length
    }

    private fun skipSpace(from: Int, to: Int): Int {
        var pos = from
        while (pos < to && text[pos].isWhitespace()) pos++
        return pos
    }

    private fun problem(offset: Int, message: String, severity: InkProblemSeverity = InkProblemSeverity.ERROR) {
        val before = source.substring(0, minOf(offset, source.length))
        problems += InkProblem(severity, message, location = SourceLocation(before.count { it == '\n' } + 1, offset - before.lastIndexOf('\n')))
    }

    private companion object {
        val COMMENT = Regex("""/\*[\s\S]*?\*/|/\*[\s\S]*""")
        val NOT_NEWLINE = Regex("[^\n]")
        /**
         * A class may start with one hyphen. PROPERTY and IDENTIFIER also allow two, as in "--x".
         */
        val CLASS_SELECTOR = Regex("""\.-?[A-Za-z_][\w-]*""")
        val PROPERTY = Regex("""-{0,2}[A-Za-z_][\w-]*""")
        val IDENTIFIER = Regex("""-{0,2}[A-Za-z_][\w-]*""")
        val NUMBER = Regex("""([+-]?\d*\.?\d+)(%|[A-Za-z]+)?""")
        val HASH = Regex("""#\w*""")
        val HEX_COLOR = Regex("""#([0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})""")
        val COLOR_FUNCTIONS = setOf("rgb", "rgba", "hsl", "hsla")
        val TRANSFORM_FUNCTION = Regex("""matrix(3d)?|(translate|scale|rotate)(3d|[XYZ])?|skew[XY]?|perspective""")
        val TIME_UNITS = setOf("s", "ms")
    }
}
