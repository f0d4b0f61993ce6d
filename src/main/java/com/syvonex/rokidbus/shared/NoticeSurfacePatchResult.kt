/*
 * Outcome of checking a patch: either a usable patch or the reason it was rejected.
 */
package com.syvonex.rokidbus.shared

internal sealed interface NoticeSurfacePatchResult {
    data class Valid(val patch: NoticeSurfacePatch) : NoticeSurfacePatchResult
    data class Invalid(val reason: String) : NoticeSurfacePatchResult
}
