/*
 * Collects shared error code strings, plus a pattern for provider-supplied codes.
 */
package com.syvonex.rokidbus.shared.skills

object SkillErrorCodes {
    /**
     * Describes a lowercase letter followed by 1 to 47 lowercase letters, digits or underscores, 2
     * to 48 characters in all; "busy" fits, "x" does not.
     */
    val PROVIDER_CODE = Regex("[a-z][a-z0-9_]{1,47}")
    const val INVALID_ARGUMENTS = "invalid_arguments"
    const val SETUP_REQUIRED = "setup_required"
    const val PERMISSION_REQUIRED = "permission_required"
    const val UNAVAILABLE = "unavailable"
    const val DEADLINE_EXCEEDED = "deadline_exceeded"
    const val STALE_REFERENCE = "stale_reference"
    const val BUSY = "busy"
    const val CANCELLED = "cancelled"
    const val UNSUPPORTED_OPERATION = "unsupported_operation"
    const val OPERATION_CONFLICT = "operation_conflict"
    const val INVALID_RESULT = "invalid_result"
}
