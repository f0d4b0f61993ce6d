package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.ActivityProgress
import com.syvonex.rokidbus.shared.ActivitySurfaceContent
import com.syvonex.rokidbus.shared.ActivitySurfaceContract
import com.syvonex.rokidbus.shared.ActivityTrack
import com.syvonex.rokidbus.shared.GlyphContract
import org.json.JSONObject

/**
 * The state of something that is *happening* — brewing, downloading, recording,
 * cooking — shown on the glasses for as long as it happens.
 *
 * Hand the hub the state, as plain text and numbers:
 *
 * ```
 * val craft = NexusActivity(
 *     glyph, primary = "Brewing", secondary = "Switchel",
 *     progress = NexusActivityProgress.Percent(36), eta = "6 min",
 *     detail = listOf("Ginger · cane vinegar · lime"),
 * )
 * ```
 *
 * **Text-only.** This describes a thing that is going on, never the thing itself.
 */
data class NexusActivity(
    /** The activity's own glyph. */
    val glyph: String,
    /** What is happening now, a few words. The only required line; at most 12 characters. */
    val primary: String,
    /** The subject, if distinct from [primary]. At most 28 characters. */
    val secondary: String? = null,
    /** Real progress or a real indeterminate state — never a decorative fill. */
    val progress: NexusActivityProgress? = null,
    /** "6 min". At most 8 characters; write the real number or omit it. */
    val eta: String? = null,
    /** Up to two body rows of at most 32 characters each. */
    val detail: List<String> = emptyList(),
    /** What the viewer may do while it runs. Draw only; at most three. */
    @Deprecated("Glasses hubs 1.7.0 and later draw activity actions but never let the wearer select them. Put a command in a notice or a surface.")
    val actions: List<NexusActivityAction> = emptyList(),
    /** The longest this may show, ms. */
    val maxDurationMs: Long? = null,
    /** Turning the display on for **this**. It applies to this surface and no other. */
    val wakeDisplay: Boolean = false,
    /** A small mark over the glyph — "2×", a counter. At most 5 characters. */
    val badge: String? = null,
    /**
     * For an activity that is a quantity on a straight line: the distance run, the
     * cable wound, the flight climbed. Plain state, like [progress].
     */
    val track: NexusActivityTrack? = null,
    /**
     * That figure as the wearer reads it — "1.42 km", not "1423". At most 8 characters;
     * omit it rather than invent one.
     */
    val measure: String? = null,
) {
    /**
     * Each limit counts characters after trimming, so surrounding spaces never use up the budget.
     * A value over a limit throws IllegalArgumentException here, before any payload can be built.
     */
    init {
        require(GlyphContract.isWellFormedName(glyph))
        // A blank primary is rejected because it is the one line that must always show.
        require(primary.trim().isNotEmpty())
        require(primary.trim().length <= 12)
        require(secondary == null || secondary.trim().length <= 28)
        require(eta == null || eta.trim().length <= 8)
        require(detail.size <= 2)
        require(detail.all { it.trim().length <= 32 })
        require(actions.size <= 3)
        require(badge == null || badge.trim().length <= 5)
        require(measure == null || measure.trim().length <= 8)
    }

    /**
     * Start and update send the same trimmed content under the "activity" kind; only the update
     * carries the significant and urgent flags.
     */
    internal fun toStartPayload(): JSONObject =
        ActivitySurfaceContract.toPayload("activity", toContent())

    /**
     * The caller must say whether the change is significant; urgent is false unless asked for.
     */
    internal fun toUpdatePayload(significant: Boolean, urgent: Boolean = false): JSONObject =
        ActivitySurfaceContract.toUpdatePayload(
            "activity",
            toContent(),
            significant = significant,
            urgent = urgent,
        )

    /**
     * Every string is trimmed again here. Blank optional strings become null so they are sent as
     * absent: a secondary of "  " goes out as no secondary. Detail rows are trimmed but kept even
     * when empty.
     */
    private fun toContent(): ActivitySurfaceContent = ActivitySurfaceContent(
        glyph = glyph.trim(),
        primary = primary.trim(),
        secondary = secondary?.trim()?.takeIf { it.isNotEmpty() },
        progress = when (val p = progress) {
            is NexusActivityProgress.Percent -> ActivityProgress.Percent(p.value)
            // Indeterminate is a single object, so it is matched by identity. Because the
            // interface is sealed, a new progress kind makes this when fail to compile.
            NexusActivityProgress.Indeterminate -> ActivityProgress.Indeterminate
            null -> null
        },
        eta = eta?.trim()?.takeIf { it.isNotEmpty() },
        detail = detail.map { it.trim() },
        actions = actions.map { it.toContract() },
        maxDurationMs = maxDurationMs,
        wakeDisplay = wakeDisplay,
        badge = badge?.trim()?.takeIf { it.isNotEmpty() },
        measure = measure?.trim()?.takeIf { it.isNotEmpty() },
        track = track?.toContract(),
    )
}
