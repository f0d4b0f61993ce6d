/*
 * Bundles a reason with an optional prompt and choices, empty by default.
 */
package com.syvonex.rokidbus.shared.skills

data class SkillProviderInput(
    val reason: String,
    val prompt: String? = null,
    val choices: List<SkillProviderChoice> = emptyList(),
)
