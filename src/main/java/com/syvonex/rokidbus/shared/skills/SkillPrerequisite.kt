/*
 * Defines the prerequisites a skill operation can need, pairing each with a string used on the
 * wire and a readable label.
 */
package com.syvonex.rokidbus.shared.skills

enum class SkillPrerequisite(
    val wireValue: String,
    val label: String,
) {
    NETWORK(wireValue = "network", label = "Internet access"),
    LOCATION(wireValue = "location", label = "Location, while the operation runs"),
    NOTIFICATION_ACCESS(
        wireValue = "notification_access",
        label = "Notification access",
    ),
    ;

    companion object {
        /**
         * Matches the wire string exactly, case included; a null or unknown value returns null
         * instead of throwing.
         */
        fun fromWire(value: String?): SkillPrerequisite? =
            entries.firstOrNull { it.wireValue == value }
    }
}
