/*
 * Pairs a display label and optional detail with a provider reference.
 */
package com.syvonex.rokidbus.shared.skills

data class SkillProviderChoice(
    val label: String,
    val detail: String? = null,
    val reference: SkillProviderReference,
)
