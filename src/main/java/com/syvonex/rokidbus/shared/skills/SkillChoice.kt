/*
 * Holds one selectable option: a shown label, optional detail and a reference string.
 */
package com.syvonex.rokidbus.shared.skills

data class SkillChoice(
    val label: String,
    val detail: String?,
    val reference: String,
)
