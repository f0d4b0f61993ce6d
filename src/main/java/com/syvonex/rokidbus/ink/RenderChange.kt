/*
 * Models the steps of a patch, one variant per op in the wire changes array that InkWireCodec
 * decodes.
 */
package com.syvonex.rokidbus.ink

/** An event handler: `catches` stops the event from reaching the ancestors. */
data class InkActionBinding(val catches: Boolean, val actionId: String)

/** One step of a [RenderPatch]; [nodeId] is the node it targets. */
sealed interface RenderChange {
    val nodeId: String

    /**
     * A null parentId comes from a JSON null parent in the wire change.
     */
    data class NodeAdded(override val nodeId: String, val parentId: String?, val index: Int, val node: RenderNode) : RenderChange
    data class NodeRemoved(override val nodeId: String, val parentId: String?, val index: Int) : RenderChange
    data class NodeMoved(override val nodeId: String, val parentId: String?, val fromIndex: Int, val toIndex: Int) : RenderChange
    data class TextChanged(override val nodeId: String, val value: String) : RenderChange
    data class AttributeChanged(override val nodeId: String, val name: String, val value: Any?) : RenderChange
    /**
     * In StyleChanged and EventChanged, a null value stands for a JSON null value on the wire.
     * AttributeChanged and DatasetChanged hold any plain JSON value as maps, lists and primitives.
     */
    data class StyleChanged(override val nodeId: String, val name: String, val value: String?) : RenderChange
    data class EventChanged(override val nodeId: String, val name: String, val value: InkActionBinding?) : RenderChange
    data class DatasetChanged(override val nodeId: String, val name: String, val value: Any?) : RenderChange
}
