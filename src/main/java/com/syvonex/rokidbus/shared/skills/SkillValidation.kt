package com.syvonex.rokidbus.shared.skills

/**
 * Outcome of validating a skill.
 */
sealed interface SkillValidation {
    /**
     * Valid is a singleton, so every valid result is the same instance.
     */
    data object Valid : SkillValidation
    data class Invalid(val path: String, val reason: String) : SkillValidation
}
