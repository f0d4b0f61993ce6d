package io.dalnero.zap.core

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Wire formats. */
object Wire {
    /** JSON read through org.json into plain Kotlin values. */
    object Json {
        /** Objects become maps, arrays lists, JSON null null; anything malformed throws. */
        fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
