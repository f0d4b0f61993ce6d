/*
 * Maps dispatch states to wire strings; fromWire yields null on null or unmatched input.
 */
package com.syvonex.rokidbus.shared.skills

enum class SkillDispatch(val wireValue: String) {
    NONE("none"),
    DISPATCHED("dispatched"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String?): SkillDispatch? = entries.find { it.wireValue == value }
    }
}
