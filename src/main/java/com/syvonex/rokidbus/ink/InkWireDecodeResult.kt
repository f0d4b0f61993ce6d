/*
 * Pairs a decoded value with its problems, flagging any ERROR-severity problem.
 */
package com.syvonex.rokidbus.ink

public data class InkWireDecodeResult<out T>(
    val value: T,
    val problems: List<InkProblem>,
) {
    public val hasErrors: Boolean
        get() = problems.any { it.severity == InkProblemSeverity.ERROR }
}
