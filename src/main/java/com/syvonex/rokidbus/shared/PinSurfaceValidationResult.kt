/*
 * Validation outcome: the accepted content, or a rejection reason string.
 */
package com.syvonex.rokidbus.shared

sealed interface PinSurfaceValidationResult {
    data class Valid(val content: PinSurfaceContent) : PinSurfaceValidationResult
    data class Invalid(val reason: String) : PinSurfaceValidationResult
}
