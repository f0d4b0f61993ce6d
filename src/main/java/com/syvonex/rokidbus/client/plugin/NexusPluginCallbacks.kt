package com.syvonex.rokidbus.client.plugin

import com.syvonex.rokidbus.shared.plugin.NexusInputEvent
import com.syvonex.rokidbus.shared.skills.SkillDispatch
import com.syvonex.rokidbus.shared.skills.SkillErrorCodes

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

    fun onNoticeClosed(reason: NexusNoticeCloseReason)

    /** A key on the glasses while the plugin is open. */
    fun onInput(event: NexusInputEvent)

    /** The wearer opened the plugin on the glasses. */
    fun onOpen()

    fun onClose()

    /** A plugin that offers no skills answers every invocation as unsupported. */
    fun onSkillInvoked(invocation: NexusSkillInvocation) {
        invocation.fail(SkillErrorCodes.UNSUPPORTED_OPERATION, SkillDispatch.NONE)
    }
}
