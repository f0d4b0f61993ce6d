/*
 * Declares what a plugin hears from the hub; NexusPluginClient posts each call to the main thread
 * before making it.
 */
package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.plugin.NexusInputEvent

/**
 * What the hub tells a [NexusPluginClient], on the main thread.
 */
interface NexusPluginCallbacks {
    /** One of the NexusPluginClient.REGISTRATION_* results; 2 to 5 are terminal. */
    fun onRegistrationState(result: Int)

    /** The hub's link to the glasses changed. */
    fun onLinkState(state: Int)

    /** The wearer chose the notice action with this id. */
    fun onNoticeAction(id: String)

    /**
     * The reason comes through fromWire, so a value the client does not know arrives as UNKNOWN.
     */
    fun onNoticeClosed(reason: NexusNoticeCloseReason)

    /** A key on the glasses while the plugin is open. */
    fun onInput(event: NexusInputEvent)

    /** The wearer opened the plugin on the glasses. */
    fun onOpen()

    /**
     * Called when the hub sends its plugin-close message, the counterpart of onOpen.
     */
    fun onClose()

    /**
     * A client that offers no skills leaves the invocation to the one of its plugin that does
     * (the [NexusPluginService]), so it never answers for it.
     */
    fun onSkillInvoked(invocation: NexusSkillInvocation) {}
}
