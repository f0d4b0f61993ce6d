/*
 * Turns Kotlin values into org.json values, and writes JSON text whose form depends only on
 * content. The wire decoder uses that text to measure sizes no matter how keys were ordered. The
 * two work together: toJsonValue builds the tree and DeterministicJson serialises any such tree.
 */
package com.syvonex.rokidbus.ink

import org.json.JSONArray
import org.json.JSONObject

/** Maps, lists and arrays become JSONObject / JSONArray, null becomes JSONObject.NULL, primitives stay. */
internal fun Any?.toJsonValue(): Any = when (this) {
    // Map is tested before Iterable, and an Array is first turned into a list. Keys become strings
    // through toString, so mapOf(1 to arrayOf(null)) yields {"1":[null]}. Any other object becomes
    // its toString.
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().also { json -> forEach { (key, value) -> json.put(key.toString(), value.toJsonValue()) } }
    is Iterable<*> -> JSONArray().also { json -> forEach { json.put(it.toJsonValue()) } }
    is Array<*> -> asList().toJsonValue()
    is String, is Number, is Boolean, is JSONObject, is JSONArray -> this
    else -> toString()
}

/** JSON text that depends only on the value: object keys sorted, no spaces. */
internal object DeterministicJson {
    /**
     * For example, {"b":1,"a":"x"} is written as {"a":"x","b":1}, whatever the insertion order.
     */
    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is JSONObject -> {
                out.append('{')
                // Keys are sorted by their string order at every nesting level, so equal trees
                // always give equal text.
                value.keys().asSequence().sorted().forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    quote(out, key)
                    out.append(':')
                    write(out, value.opt(key))
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) out.append(',')
                    write(out, value.opt(i))
                }
                out.append(']')
            }
            is Number, is Boolean -> out.append(value.toString())
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when {
                c == '"' || c == '\\' -> out.append('\\').append(c)
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }
}
