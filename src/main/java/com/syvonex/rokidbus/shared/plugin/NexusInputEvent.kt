package com.syvonex.rokidbus.shared.plugin

/**
 * A key event from the glasses: [action] and [keyCode] carry android.view.KeyEvent's values.
 */
data class NexusInputEvent(
    val action: Int,
    val keyCode: Int,
)
