package com.syvonex.rokidbus.client.plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * A reading view for long-form content: segmented page content with an
 * optional [subtitle] and [footer], keyed by [contentKey].
 */
public data class NexusReader(
    public val title: String,
    public val subtitle: String? = null,
    /** Optional static footer text; omitted from the payload when null. */
    public val footer: String? = null,
    public val contentKey: String? = null,
    public val handlesBack: Boolean = false,
    public val segments: List<NexusReaderSegment>,
    /** Where the host places the reading window; [NexusReaderAnchor.BOTTOM] is the default. */
    public val anchor: NexusReaderAnchor = NexusReaderAnchor.BOTTOM,
) {
    /**
     * Limits are checked at construction, so an invalid reader throws IllegalArgumentException
     * before any payload exists; a blank title or an empty segment list is rejected.
     */
    init {
        require(title.isNotBlank() && title.length <= 120)
        require(subtitle == null || subtitle.length <= 240)
        require(footer == null || footer.length <= 240)
        require(contentKey == null || contentKey.length <= 128)
        require(segments.size in 1..240)
        require(segments.all { it.text.length <= 4096 })
        // The total cap applies on its own: ten segments of 4096 characters each pass the
        // per-segment check but total 40,960 and fail.
        require(segments.sumOf { it.text.length } <= 40_000)
    }

    internal fun toPayload(surfaceId: String): JSONObject {
        val payload = JSONObject()
            .put("surfaceId", surfaceId)
            .put("kind", "reader")
            .put("handlesBack", handlesBack)
            .put("title", title)
            .put(
                "segments",
                JSONArray().apply {
                    // Segments keep list order, and emphasis is written only when true, so an
                    // absent key means false.
                    segments.forEach { segment ->
                        put(
                            JSONObject()
                                .put("kind", segment.kind.wireValue)
                                .put("text", segment.text)
                                .also { item -> if (segment.emphasis) item.put("emphasis", true) },
                        )
                    }
                },
            )
        // Null optional fields are left out rather than sent as JSON null.
        subtitle?.let { payload.put("subtitle", it) }
        // Emit footer only when non-null.
        footer?.let { payload.put("footer", it) }
        contentKey?.let { payload.put("contentKey", it) }
        // Emit readerAnchor only when non-default: "bottom" is the wire default.
        if (anchor != NexusReaderAnchor.BOTTOM) {
            payload.put("readerAnchor", anchor.wireValue)
        }
        return payload
    }
}
