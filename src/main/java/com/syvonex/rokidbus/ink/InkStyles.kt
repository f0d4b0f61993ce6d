package com.syvonex.rokidbus.ink

/**
 * Entry point for parsing WXSS style sheets.
 *
 * ```kotlin
 * val result = InkStyles.parse(wxss)
 * ```
 */
object InkStyles {
    /**
     * Each call builds a new WxssParser, so no parser state carries between sheets.
     */
    fun parse(wxss: String): InkStyleParseResult = WxssParser(wxss).parse()
}
