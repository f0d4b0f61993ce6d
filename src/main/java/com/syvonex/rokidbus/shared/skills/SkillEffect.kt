/*
 * Maps read and action effects to wire strings; fromWire yields null on null or unmatched input.
 */
package com.syvonex.rokidbus.shared.skills

enum class SkillEffect(val wireValue: String) {
    READ("read"),
    ACTION("action");

    companion object {
        fun fromWire(value: String?): SkillEffect? = entries.find { it.wireValue == value }
    }
}
