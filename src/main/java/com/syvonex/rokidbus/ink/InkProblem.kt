/*
 * Problems found by the wire decoder carry a path, and those found by the WXSS parser carry a
 * location.
 */
package com.syvonex.rokidbus.ink

/**
 * In this code, WARNING is used only for style-sheet rules that are skipped.
 */
enum class InkProblemSeverity { ERROR, WARNING }

/**
 * One problem met while decoding a wire payload or parsing a style sheet.
 *
 * @property path where in a wire payload, as a JSON path such as `$.roots[0].c[1].id`.
 * @property location where in a style sheet.
 */
data class InkProblem(
    val severity: InkProblemSeverity,
    val message: String,
    val path: String? = null,
    val location: SourceLocation? = null,
)
