package com.syvonex.rokidbus.shared.skills

/**
 * What the glasses hand back when the wearer picks a choice: the reference's type and value.
 */
data class SkillProviderReference(
    val type: String,
    val value: String,
)
