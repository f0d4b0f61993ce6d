/*
 * Carries a path, an id that defaults to a fresh random UUID, a JSON payload, optional binary
 * bytes and a version that defaults to 1.
 */
package com.syvonex.rokidbus.shared

import org.json.JSONObject
import java.util.UUID

data class BusEnvelope(
    val path: String,
    val id: String = UUID.randomUUID().toString(),
    val payload: JSONObject = JSONObject(),
    val binary: ByteArray? = null,
    val v: Int = 1
)
