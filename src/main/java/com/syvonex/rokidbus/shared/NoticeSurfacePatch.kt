/*
 * Describes a partial update to a NoticeSurfaceContent. A null field leaves the current value
 * alone, while a non-null field's value replaces it, even when that value is null.
 * preservesInteraction tells whether the patch keeps the interaction shape, and applyTo returns
 * the patched copy.
 */
package com.syvonex.rokidbus.shared

internal data class NoticeSurfacePatch(
    val title: NoticeField<String?>? = null,
    val body: NoticeField<String?>? = null,
    val footer: NoticeField<String?>? = null,
    val interactive: NoticeField<Boolean>? = null,
    val actions: NoticeField<List<NoticeAction>>? = null,
    val ttlMs: NoticeField<Long>? = null,
    val lines: NoticeField<List<String>>? = null,
    val rearm: Boolean? = null,
) {
    fun preservesInteraction(content: NoticeSurfaceContent): Boolean {
        // A patch that sets interactive to its current value still counts as preserving.
        interactive?.let { if (it.value != content.interactive) return false }
        // Only action ids are compared, as ordered lists, so ids [a, b] against [b, a] fail.
        actions?.let { patch ->
            if (patch.value.map(NoticeAction::id) != content.actions.map(NoticeAction::id)) return false
        }
        // Absent interactive and actions fields count as preserved.
        return true
    }

    fun applyTo(content: NoticeSurfaceContent): NoticeSurfaceContent {
        // Body and lines are exclusive: patching one of them drops the other.
        val body = when (val bodyPatch = this.body) {
            // A patch with only lines = [x] clears body and sets lines to [x]. If both are
            // patched, each keeps its patched value.
            null -> if (lines == null) content.body else null
            else -> bodyPatch.value
        }
        val renderedLines = when (val linesPatch = lines) {
            null -> if (this.body == null) content.lines else emptyList()
            else -> linesPatch.value
        }
        // copy carries image, wakeDisplay and backdrop over unchanged from content.
        return content.copy(
            title = when (val titlePatch = title) {
                null -> content.title
                else -> titlePatch.value
            },
            body = body,
            lines = renderedLines,
            footer = when (val footerPatch = footer) {
                null -> content.footer
                else -> footerPatch.value
            },
            interactive = when (val interactivePatch = interactive) {
                null -> content.interactive
                else -> interactivePatch.value
            },
            actions = when (val actionsPatch = actions) {
                null -> content.actions
                else -> actionsPatch.value
            },
            ttlMs = when (val ttlPatch = ttlMs) {
                null -> content.ttlMs
                else -> ttlPatch.value
            },
        )
    }
}
