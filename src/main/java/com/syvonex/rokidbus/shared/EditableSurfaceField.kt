/*
 * Carries optional text settings for an editable field and rejects oversized strings when an
 * instance is built.
 */
package com.syvonex.rokidbus.shared

data class EditableSurfaceField(
    val label: String? = null,
    val placeholder: String? = null,
    val initialText: String? = null,
    val submitLabel: String? = null,
    val inNotice: Boolean = false,
) {
    /**
     * A failed check throws IllegalArgumentException; a null field always passes.
     */
    init {
        require(label == null || label.length <= 64)
        require(placeholder == null || placeholder.length <= 64)
        require(initialText == null || initialText.length <= 512)
        require(submitLabel == null || submitLabel.length <= 24)
    }
}
