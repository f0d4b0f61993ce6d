/*
 * Holds what a notice surface shows and for how long, and derives from its interaction fields
 * whether the surface expects input.
 */
package com.syvonex.rokidbus.shared

internal data class NoticeSurfaceContent(
    val title: String?,
    val body: String?,
    val footer: String?,
    val interactive: Boolean = false,
    val actions: List<NoticeAction> = emptyList(),
    val ttlMs: Long = 8000L,
    val image: ImageSurfaceMetadata? = null,
    val wakeDisplay: Boolean = false,
    val lines: List<String> = emptyList(),
    val backdrop: Boolean = false,
) {
    /**
     * True when interactive is set or at least one action exists.
     */
    val expectsInput: Boolean
        get() = interactive || actions.isNotEmpty()
}
