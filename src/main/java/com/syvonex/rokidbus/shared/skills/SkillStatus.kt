package com.syvonex.rokidbus.shared.skills

/**
 * Status of a skill request, exchanged by its [wireValue].
 */
enum class SkillStatus(val wireValue: String) {
    COMPLETED("completed"),
    ACCEPTED("accepted"),
    NEEDS_INPUT("needs_input"),
    FAILED("failed"),
    /**
     * fromWire yields UNKNOWN only for the wire value "unknown"; unmatched values give null.
     */
    UNKNOWN("unknown");

    companion object {
        // Returns null when no status has the given wire value.
        fun fromWire(value: String?): SkillStatus? = entries.find { it.wireValue == value }
    }
}
