/*
 * Decodes wire JSON into a RenderDocument or a RenderPatch, together with a list of problems,
 * rather than throwing on bad input. Each decode call makes a fresh WireReader. The reader
 * collects problems and counts nodes across the whole payload. Each of its helpers records an
 * ERROR through check and returns null, an empty value or a default, so decoding always runs to
 * the end. The byte size is checked before any parsing. Nodes are decoded recursively with a depth
 * and a shared node count, and a change is kept only if decoding it added no problem.
 */
package com.syvonex.rokidbus.ink

import com.syvonex.rokidbus.ink.InkWireLimits as Limits
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the wire JSON that [RenderDocument.toWireJson] and [RenderPatch.toWireJson] write. Every
 * limit breach or malformed part is an ERROR problem: a node without a valid id or type is left
 * out with its subtree, other bad node parts are left out alone, and a bad change is left out whole.
 */
internal object InkWireCodec {
    /**
     * run makes the reader's problems and node count belong to this call alone.
     */
    fun decodeDocument(json: String): InkWireDecodeResult<RenderDocument> = WireReader().run {
        val root = parse(json, Limits.MAX_DOCUMENT_BYTES)
        // An oversized or unparseable payload gives an empty document with an empty id next to its
        // problems. A missing doc or rev is recorded as a problem, and "" or 0 is used in its
        // place.
        val document = if (root == null) RenderDocument(emptyList(), documentId = "") else RenderDocument(
            version = version(root),
            documentId = string(root.opt("doc"), "$.doc", Limits.MAX_DOCUMENT_ID_CHARS) ?: "",
            revision = int(root.opt("rev"), "$.rev") ?: 0,
            metadata = metadata(root.opt("meta")),
            roots = list(root.opt("roots"), "$.roots").mapIndexedNotNull { i, raw -> node(raw, "$.roots[$i]", 1) },
        )
        InkWireDecodeResult(document, problems)
    }

    fun decodePatch(json: String): InkWireDecodeResult<RenderPatch> = WireReader().run {
        val root = parse(json, Limits.MAX_PATCH_BYTES)
        val patch = if (root == null) RenderPatch(emptyList(), "", 0, 0) else RenderPatch(
            version = version(root),
            documentId = string(root.opt("doc"), "$.doc", Limits.MAX_DOCUMENT_ID_CHARS) ?: "",
            baseRevision = int(root.opt("baseRev"), "$.baseRev") ?: 0,
            targetRevision = int(root.opt("targetRev"), "$.targetRev") ?: 0,
            changes = list(root.opt("changes"), "$.changes").let { changes ->
                check(changes.size <= Limits.MAX_CHANGES, "$.changes", "${changes.size} changes, limit ${Limits.MAX_CHANGES}")
                // Changes past the limit are dropped after one problem is recorded. The kept ones
                // keep their original indexes in problem paths.
                changes.take(Limits.MAX_CHANGES).mapIndexedNotNull { i, raw -> change(raw, "$.changes[$i]") }
            },
        )
        InkWireDecodeResult(patch, problems)
    }
}

/**
 * Holds the decoding state for one payload. Its helpers take the raw value from opt plus a JSON
 * path used in problem messages.
 */
private class WireReader {
    val problems = mutableListOf<InkProblem>()
    /**
     * Counts every node reached across all roots, or across all added nodes of a patch, so
     * MAX_NODES limits the total and not each subtree.
     */
    private var nodes = 0

    /**
     * Returns ok, so a call can sit inside a condition and record the failure at the same time.
     */
    fun check(ok: Boolean, path: String, message: String): Boolean {
        if (!ok) problems += InkProblem(InkProblemSeverity.ERROR, message, path)
        return ok
    }

    fun parse(json: String, maxBytes: Int): JSONObject? {
        // The size is measured in UTF-8 bytes, so "é" counts as 2.
        val bytes = json.toByteArray(Charsets.UTF_8).size
        if (!check(bytes <= maxBytes, "$", "$bytes bytes, limit $maxBytes")) return null
        return try {
            // A top-level value that is not an object also throws JSONException here and is
            // reported as malformed.
            JSONObject(json)
        } catch (e: JSONException) {
            null.also { check(false, "$", "malformed JSON: ${e.message}") }
        }
    }

    /** A string counts as itself, any other value as its wire JSON. */
    fun fits(raw: Any?, maxBytes: Int, path: String): Boolean {
        // A string is measured without quotes or escapes. Any other value is measured by its
        // DeterministicJson text, so the result does not depend on key order.
        val bytes = (raw as? String ?: DeterministicJson.stringify(raw)).toByteArray(Charsets.UTF_8).size
        return check(bytes <= maxBytes, path, "$bytes bytes, limit $maxBytes")
    }

    fun version(root: JSONObject): Int =
        int(root.opt("v"), "$.v")?.also { check(it == InkWire.VERSION, "$.v", "unsupported wire version $it") } ?: InkWire.VERSION

    fun int(raw: Any?, path: String): Int? =
        if (raw is Number && raw.toDouble() == raw.toInt().toDouble()) raw.toInt()
        else null.also { check(false, path, if (raw == null) "missing integer" else "not an integer") }

    /**
     * minChars defaults to 1, so an empty string is refused unless a caller passes 0. Lengths
     * count UTF-16 chars.
     */
    fun string(raw: Any?, path: String, maxChars: Int = Int.MAX_VALUE, minChars: Int = 1): String? = when {
        raw !is String -> null.also { check(false, path, if (raw == null) "missing string" else "not a string") }
        raw.length < minChars -> null.also { check(false, path, "empty string") }
        raw.length > maxChars -> null.also { check(false, path, "${raw.length} chars, limit $maxChars") }
        else -> raw
    }

    fun list(raw: Any?, path: String): List<Any?> =
        if (raw is JSONArray) List(raw.length()) { raw.opt(it) }
        else emptyList<Any?>().also { check(false, path, if (raw == null) "missing array" else "not an array") }

    /** The members of an optional object, by sorted key, the first [max] of them. */
    fun members(raw: Any?, path: String, max: Int): List<Pair<String, Any?>> {
        // An absent member is allowed and gives an empty list with no problem.
        if (raw == null) return emptyList()
        if (raw !is JSONObject) return emptyList<Pair<String, Any?>>().also { check(false, path, "not an object") }
        // Keys are sorted before truncation, so the same max entries are kept whatever the JSON's
        // key order.
        val keys = raw.keys().asSequence().sorted().toList()
        check(keys.size <= max, path, "${keys.size} entries, limit $max")
        return keys.take(max).map { it to raw.opt(it) }
    }

    /** A free JSON value as maps, lists and primitives; parts nested too deep become null. */
    fun plain(raw: Any?, path: String, depth: Int = 1): Any? = when {
        // Primitives pass unchanged and JSON null becomes null. Only objects and arrays count
        // toward the depth.
        raw !is JSONObject && raw !is JSONArray -> raw.takeUnless { it == JSONObject.NULL }
        // With MAX_JSON_VALUE_DEPTH at d, a container at depth d+1 becomes null and records one
        // problem; its contents are not read.
        !check(depth <= Limits.MAX_JSON_VALUE_DEPTH, path, "nested deeper than ${Limits.MAX_JSON_VALUE_DEPTH}") -> null
        // Object keys keep the order keys() gives, and are not sorted.
        raw is JSONObject -> raw.keys().asSequence().associateWith { plain(raw.opt(it), "$path.$it", depth + 1) }
        else -> (raw as JSONArray).let { array -> List(array.length()) { plain(array.opt(it), "$path[$it]", depth + 1) } }
    }

    @Suppress("UNCHECKED_CAST")
    fun metadata(raw: Any?): Map<String, Any?> = when {
        raw == null -> emptyMap()
        // A meta value that is not an object, or whose text is over the byte limit, is dropped
        // whole.
        !check(raw is JSONObject, "$.meta", "not an object") || !fits(raw, Limits.MAX_METADATA_BYTES, "$.meta") -> emptyMap()
        else -> plain(raw, "$.meta") as Map<String, Any?>
    }

    fun binding(raw: Any?, path: String): InkActionBinding? {
        // A binding needs an object with a boolean catch and a non-empty id. Any failure drops the
        // binding with a problem.
        if (!check(raw is JSONObject, path, "not an event binding")) return null
        val catches = (raw as JSONObject).opt("catch")
        if (!check(catches is Boolean, "$path.catch", "not a boolean")) return null
        return string(raw.opt("id"), "$path.id", Limits.MAX_ACTION_ID_CHARS)?.let { InkActionBinding(catches as Boolean, it) }
    }

    fun dataset(raw: Any?, path: String): Map<String, Any?> {
        // The whole dataset's size is checked before its entries, so an oversized one becomes
        // empty at once.
        if (raw != null && !fits(raw, Limits.MAX_DATASET_BYTES, path)) return emptyMap()
        return members(raw, path, Limits.MAX_DATASET_ENTRIES)
            .filter { (key, _) -> check(key.length <= Limits.MAX_DATASET_KEY_CHARS, "$path.$key", "key longer than ${Limits.MAX_DATASET_KEY_CHARS} chars") }
            .associate { (key, value) -> key to plain(value, "$path.$key") }
    }

    fun node(raw: Any?, path: String, depth: Int): RenderNode? {
        // The checks run in order: object, depth, count, id, type. A node failing any of them is
        // left out together with its subtree.
        if (!check(raw is JSONObject, path, "not a node") ||
            !check(depth <= Limits.MAX_DEPTH, path, "nested deeper than ${Limits.MAX_DEPTH}")) return null
        // The counter also grows for nodes already past the limit, so the "more than" problem is
        // recorded only once, at the first extra node.
        if (++nodes > Limits.MAX_NODES) return null.also { if (nodes == Limits.MAX_NODES + 1) check(false, path, "more than ${Limits.MAX_NODES} nodes") }
        val node = raw as JSONObject
        val id = string(node.opt("id"), "$path.id", Limits.MAX_NODE_ID_CHARS) ?: return null
        val type = string(node.opt("t"), "$path.t") ?: return null
        return RenderNode(
            id = id,
            type = type,
            text = if (node.has("x")) string(node.opt("x"), "$path.x", minChars = 0)?.takeIf { fits(it, Limits.MAX_TEXT_BYTES, "$path.x") } else null,
            attributes = members(node.opt("a"), "$path.a", Limits.MAX_ATTRIBUTES).associate { (name, value) -> name to plain(value, "$path.a.$name") },
            style = members(node.opt("s"), "$path.s", Limits.MAX_STYLES)
                .mapNotNull { (name, value) -> string(value, "$path.s.$name", Limits.MAX_STYLE_VALUE_CHARS)?.let { name to it } }.toMap(),
            events = members(node.opt("e"), "$path.e", Limits.MAX_EVENTS)
                .mapNotNull { (name, value) -> binding(value, "$path.e.$name")?.let { name to it } }.toMap(),
            dataset = dataset(node.opt("d"), "$path.d"),
            children = if (node.has("c")) list(node.opt("c"), "$path.c").mapIndexedNotNull { i, child -> node(child, "$path.c[$i]", depth + 1) } else emptyList(),
        )
    }

    fun change(raw: Any?, path: String): RenderChange? {
        if (!check(raw is JSONObject, path, "not a change")) return null
        val change = raw as JSONObject
        // Any problem recorded after this point, including one inside an added node, drops the
        // whole change at the final check. The "" and 0 fallbacks below are only placeholders for
        // that case.
        val errors = problems.size
        val id = string(change.opt("id"), "$path.id", Limits.MAX_NODE_ID_CHARS) ?: ""
        val value = change.opt("value")
        // parent must be present. An explicit JSON null gives a null parentId, while a missing key
        // records "missing string".
        fun parent() = change.opt("parent").let { if (it == JSONObject.NULL) null else string(it, "$path.parent", Limits.MAX_NODE_ID_CHARS) }
        fun index(key: String) = int(change.opt(key), "$path.$key") ?: 0
        fun name(maxChars: Int = Int.MAX_VALUE) = string(change.opt("name"), "$path.name", maxChars) ?: ""
        // The key must exist, but its value may be JSON null, which plain turns into null.
        fun present() = value.also { check(change.has("value"), "$path.value", "missing value") }
        val decoded = when (val op = change.opt("op")) {
            "add" -> RenderChange.NodeAdded(id, parent(), index("index"), node(change.opt("node"), "$path.node", 1) ?: return null)
            "remove" -> RenderChange.NodeRemoved(id, parent(), index("index"))
            "move" -> RenderChange.NodeMoved(id, parent(), index("from"), index("to"))
            "text" -> RenderChange.TextChanged(id, string(value, "$path.value", minChars = 0)?.takeIf { fits(it, Limits.MAX_TEXT_BYTES, "$path.value") } ?: "")
            "attr" -> RenderChange.AttributeChanged(id, name(), plain(present(), "$path.value"))
            "style" -> RenderChange.StyleChanged(id, name(), if (value == JSONObject.NULL) null else string(value, "$path.value", Limits.MAX_STYLE_VALUE_CHARS))
            "event" -> RenderChange.EventChanged(id, name(), if (value == JSONObject.NULL) null else binding(value, "$path.value"))
            "dataset" -> RenderChange.DatasetChanged(id, name(Limits.MAX_DATASET_KEY_CHARS), plain(present(), "$path.value").also { fits(value, Limits.MAX_DATASET_BYTES, "$path.value") })
            else -> return null.also { check(false, "$path.op", "unknown op $op") }
        }
        return decoded.takeIf { problems.size == errors }
    }
}
