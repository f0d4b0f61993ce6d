/*
 * Hosts the plugin for the hub. onCreate builds and connects a client, and onDestroy closes it. A
 * fixed callbacks object forwards open, close, input and skill calls to the overridable onNexus
 * methods and ignores registration, link and notice events. The session helpers build sessions on
 * that client.
 */
package com.syvonex.rokidbus.client.plugin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonex.rokidbus.shared.plugin.NexusInputEvent
import com.syvonex.rokidbus.shared.skills.SkillDispatch
import com.syvonex.rokidbus.shared.skills.SkillErrorCodes

/**
 * The plugin's service, which the hub starts (action [NexusWire.ACTION_PLUGIN_SERVICE]). It keeps
 * a [NexusPluginClient] under [nexusPluginId] for as long as it lives and turns the hub's
 * messages into onNexusOpen, onNexusClose, onNexusInput and onNexusSkillInvoked, on the main
 * thread.
 */
abstract class NexusPluginService : Service() {
    /** The connection to the hub, from onCreate to onDestroy. */
    var nexusClient: NexusPluginClient? = null
        /**
         * Only onCreate and onDestroy change it, so it is null before the first and after the
         * second.
         */
        private set

    /** The id the plugin registers with the hub. */
    protected open val nexusPluginId: String get() = "zap"

    private val hubCallbacks = object : NexusPluginCallbacks {
        override fun onRegistrationState(result: Int) {}
        override fun onLinkState(state: Int) {}
        override fun onNoticeAction(id: String) {}
        override fun onNoticeClosed(reason: NexusNoticeCloseReason) {}
        override fun onInput(event: NexusInputEvent) = onNexusInput(event)
        override fun onOpen() = onNexusOpen()
        override fun onClose() = onNexusClose()
        override fun onSkillInvoked(invocation: NexusSkillInvocation) = onNexusSkillInvoked(invocation)
    }

    override fun onCreate() {
        super.onCreate()
        // connect's result is not checked. Without a hub the client stays unbound and isApproved
        // stays false.
        nexusClient = NexusPluginClient.create(this, nexusPluginId, hubCallbacks).also { it.connect() }
    }

    override fun onDestroy() {
        // Closing first drops every session route, so sessions get no further callbacks.
        nexusClient?.close()
        nexusClient = null
        super.onDestroy()
    }

    /**
     * Gives no binder to whoever binds it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** The wearer opened the plugin on the glasses. */
    open fun onNexusOpen() {}

    /**
     * Called when the hub sends the plugin-close message; does nothing by default.
     */
    open fun onNexusClose() {}

    /** A key while the plugin is open. */
    open fun onNexusInput(event: NexusInputEvent) {}

    /** A plugin that offers no skills answers every invocation as unsupported. */
    open fun onNexusSkillInvoked(invocation: NexusSkillInvocation) {
        // The NONE dispatch reports that nothing was set going.
        invocation.fail(SkillErrorCodes.UNSUPPORTED_OPERATION, SkillDispatch.NONE)
    }

    /**
     * Throws IllegalStateException outside the span from onCreate to onDestroy. The session checks
     * approval when it sends.
     */
    fun nexusSurfaceSession(surfaceId: String): NexusSurfaceSession =
        NexusSurfaceSession(checkNotNull(nexusClient) { "not connected" }, surfaceId)

    /** Null while the service has no connection. */
    fun nexusSpeechSession(callbacks: NexusSpeechCallbacks): NexusSpeechSession? =
        nexusClient?.let { speechSession(it, callbacks) }

    /**
     * Null while the service has no client.
     */
    fun nexusTtsSession(callbacks: NexusTtsCallbacks): NexusTtsSession? =
        nexusClient?.let { ttsSession(it, callbacks) }

    /** Throws IllegalStateException while the service has no connection. */
    fun nexusSnapshotSession(callbacks: NexusSnapshotCallbacks): NexusSnapshotSession =
        NexusSnapshotSession(checkNotNull(nexusClient) { "not connected" }, callbacks)
}
