/*
 * Supplies helpers that RenderDocument and RenderNode rely on: a recursive node count, and a
 * serializer that turns each RenderChange variant into a JSON object tagged by an op string. Every
 * change object carries the node id under id, and the other keys depend on the variant.
 */
package com.syvonex.rokidbus.ink

import org.json.JSONObject

// Counts this node plus all of its descendants.
internal fun RenderNode.countNodes(): Int {
    // Starts at 1 for this node itself, so a leaf returns 1 and a node with two leaf children
    // returns 3.
    var count = 1
    children.forEach { child -> count += child.countNodes() }
    return count
}

internal fun RenderChange.toJsonObject(): JSONObject =
    JSONObject().apply {
        put("id", nodeId)
        when (val change = this@toJsonObject) {
            is RenderChange.NodeAdded -> {
                put("op", "add")
                // A null parentId is written as JSONObject.NULL because JSONObject.put with a null
                // value removes the key instead of keeping it.
                put("parent", change.parentId ?: JSONObject.NULL)
                put("index", change.index)
                put("node", change.node.toJsonObject())
            }
            is RenderChange.NodeRemoved -> {
                put("op", "remove")
                put("parent", change.parentId ?: JSONObject.NULL)
                put("index", change.index)
            }
            is RenderChange.NodeMoved -> {
                // Moves record both positions under from and to instead of the single index used
                // by add and remove.
                put("op", "move")
                put("parent", change.parentId ?: JSONObject.NULL)
                put("from", change.fromIndex)
                put("to", change.toIndex)
            }
            is RenderChange.TextChanged -> {
                put("op", "text")
                put("value", change.value)
            }
            is RenderChange.AttributeChanged -> {
                put("op", "attr")
                put("name", change.name)
                put("value", change.value.toJsonValue())
            }
            is RenderChange.StyleChanged -> {
                put("op", "style")
                put("name", change.name)
                put("value", change.value ?: JSONObject.NULL)
            }
            is RenderChange.EventChanged -> {
                put("op", "event")
                put("name", change.name)
                // A cleared binding becomes JSONObject.NULL; otherwise it is written in the same
                // catch and id shape that RenderNode uses for its events.
                put(
                    "value",
                    change.value?.let { binding ->
                        JSONObject().apply {
                            put("catch", binding.catches)
                            put("id", binding.actionId)
                        }
                    } ?: JSONObject.NULL
                )
            }
            is RenderChange.DatasetChanged -> {
                put("op", "dataset")
                put("name", change.name)
                put("value", change.value.toJsonValue())
            }
        }
    }
