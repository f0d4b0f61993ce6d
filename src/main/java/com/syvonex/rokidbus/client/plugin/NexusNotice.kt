/*
 * Describes a notice surface and checks its text and action limits at construction. toPayload then
 * builds a JSON object tagged with surfaceId and kind set to notice, adding optional fields only
 * when they are set. Image bytes are passed in separately from the image description.
 */
package com.syvonex.rokidbus.client.plugin

import org.json.JSONObject

data class NexusNotice(
    val title: String? = null,
    val body: String? = null,
    val footer: String? = null,
    val interactive: Boolean = false,
    val actions: List<NexusNoticeAction> = emptyList(),
    val ttlMs: Long? = null,
    val image: NexusNoticeImage? = null,
    val wakeDisplay: Boolean = false,
    val lines: List<String> = emptyList(),
    val backdrop: Boolean = false,
) {
    init {
        val normalizedLines = normalizedNoticeLines(lines)
        require(title == null || title.trim().length <= 32)
        require(body == null || body.trim().length <= 8192)
        // A notice carries either a body or a list of lines, never both.
        require(body == null || lines.isEmpty())
        require(lines.size <= 64)
        // Each normalized line counts its length plus one, so lines of 10 and 20 characters use 32
        // of the 8192 budget.
        val chars = normalizedLines.sumOf { it.length + 1L }
        require(chars <= 8192)
        require(footer == null || footer.trim().length <= 40)
        // A notice whose title is missing or blank must still have a non-blank body or at least
        // one normalized line.
        if (title?.trim().isNullOrEmpty()) {
            require(!body?.trim().isNullOrEmpty() || normalizedLines.isNotEmpty())
        }
        require(actions.size <= 3)
    }

    /**
     * Strings that trim to empty and booleans that are false are left out of the payload.
     */
    internal fun toPayload(imageBytes: ByteArray? = null): JSONObject = JSONObject()
        .put("surfaceId", "notice")
        .put("kind", "notice")
        .also { payload ->
            title?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("title", it) }
            body?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("body", it) }
            if (lines.isNotEmpty()) putNoticeLines(payload, lines)
            footer?.trim()?.takeIf(String::isNotEmpty)?.let { payload.put("footer", it) }
            if (interactive) payload.put("interactive", true)
            if (actions.isNotEmpty()) putActions(payload, actions)
            ttlMs?.let { payload.put("ttlMs", it) }
            if (wakeDisplay) payload.put("wakeDisplay", true)
            if (backdrop) payload.put("backdrop", true)
            // The image is written only when both the description and its bytes are present;
            // otherwise it is silently omitted.
            if (image != null && imageBytes != null) putNoticeImage(payload, image, imageBytes)
        }
}
