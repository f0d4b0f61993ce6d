package io.dalnero.zap

/**
 * A pending send request: the target app's package, the text to send and when the request expires.
 */
data class PendingSend(
    val pkg: String,
    val text: String,
    val expiresAtMs: Long,
    /** True for "send a photo" requests. */
    val photo: Boolean = false,
    val name: String? = null,
) {
    /**
     * What the picker is doing for this send. Not part of equality or copies.
     */
    @Volatile var picker: Picker = Picker.NONE

    /**
     * A copy always starts back at NONE, because copy() rebuilds only the constructor properties.
     */
    enum class Picker {
        NONE,
        SEARCHING,
        TYPED,
        CHOSEN,
    }
}
