/*
 * Pairs an error code string with the dispatch state it reports.
 */
package com.syvonex.rokidbus.shared.skills

data class SkillError(
    val code: String,
    val dispatch: SkillDispatch,
)
