/*
 * Holds one card row and turns it into JSON for NexusCard's payload.
 */
package com.syvonex.rokidbus.client.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * One row of a card: its text, an optional second line, badge and trailing marks.
 */
data class NexusCardLine(
    val text: String,
    val badge: String? = null,
    val trail: List<String> = emptyList(),
    val sub: String? = null,
    val tone: NexusRowTone = NexusRowTone.NORMAL,
    val selected: Boolean = false,
) {
    /**
     * text and tone are always written. badge and sub are left out when null, trail when empty,
     * and selected appears only as true, never as false.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("text", text)
        .put("tone", tone.wireValue)
        .also { json ->
            badge?.let { json.put("badge", it) }
            if (trail.isNotEmpty()) json.put("trail", JSONArray(trail))
            sub?.let { json.put("sub", it) }
            if (selected) json.put("selected", true)
        }
}
