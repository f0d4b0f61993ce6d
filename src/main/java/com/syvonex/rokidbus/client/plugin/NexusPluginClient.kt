/*
 * Connects a plugin to the hub through a bound Android service and gates everything it sends.
 * connect binds; onServiceConnected registers, and registrationChanged then loads the granted
 * capabilities and the hub's capability bits on approval. Outgoing surfaces and sessions go
 * through deliver, which checks approval, grants, hub bits and image pacing before transmit.
 * Incoming messages are decoded on a binder thread and posted to the main thread. There, dispatch
 * hands them to a session routed by envelope id, or else to callbacks by path.
 */
package com.syvonex.rokidbus.client.plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import com.syvonex.rokidbus.client.IBusCallback
import com.syvonex.rokidbus.client.IBusService
import com.syvonex.rokidbus.shared.BusCapabilityBits
import com.syvonex.rokidbus.shared.BusEnvelope
import com.syvonex.rokidbus.shared.ImageSurfaceContract
import com.syvonex.rokidbus.shared.plugin.NexusInputEvent
import com.syvonex.rokidbus.shared.plugin.PluginCapability
import java.util.concurrent.ConcurrentHashMap

/**
 * A plugin's connection to the hub: binds the hub's bus service, registers [pluginId] and
 * waits for the wearer's approval, then carries notices and the sessions' messages. Everything
 * the hub says reaches [callbacks] and the sessions on the main thread.
 */
class NexusPluginClient private constructor(
    private val context: Context,
    val pluginId: String,
    private val callbacks: NexusPluginCallbacks,
) {
    private val main = Handler(Looper.getMainLooper())
    private var service: IBusService? = null
    private var bound = false
    private var approved = false
    private var granted: Set<PluginCapability> = emptySet()
    private var hubCapabilities = 0
    /**
     * Long.MIN_VALUE means no image has been sent yet, so the first image skips the pacing check.
     */
    private var lastImageAtMs = Long.MIN_VALUE
    /**
     * Session handlers keyed by envelope id. dispatch checks this map before any path, so a routed
     * id takes every message that carries it.
     */
    private val routes = ConcurrentHashMap<String, (BusEnvelope) -> Unit>()

    /**
     * Runs on binder threads and only decodes and posts; a message that NexusWire cannot decode is
     * dropped.
     */
    private val busCallback = object : IBusCallback.Stub() {
        override fun onMessage(pluginId: String?, dataType: String?, payload: ByteArray?) {
            NexusWire.decode(dataType, payload)?.let { main.post { dispatch(it) } }
        }

        override fun onLinkState(state: Int) {
            main.post { callbacks.onLinkState(state) }
        }

        override fun onBinaryMessage(pluginId: String?, dataType: String?, header: ByteArray?, data: ByteArray?) {
            NexusWire.decode(dataType, header, data)?.let { main.post { dispatch(it) } }
        }

        override fun onGlassesAiButton(pressed: Boolean) {}
    }

    private val connection = object : ServiceConnection {
        // Registers in two calls and takes the second call's result as the registration state. A
        // RemoteException clears service and makes no registration callback.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val bus = IBusService.Stub.asInterface(binder) ?: return
            service = bus
            val result = try {
                // Asks for every capability this SDK knows; what was granted is read back after
                // approval.
                bus.register(pluginId, PluginCapability.entries.map { it.wireValue }.toTypedArray(), busCallback)
                bus.registerPlugin(label(), signingCertSha256(), busCallback)
            } catch (e: RemoteException) {
                service = null
                return
            }
            registrationChanged(result)
            runCatching { bus.linkState() }.onSuccess { callbacks.onLinkState(it) }
        }

        // bound stays true, so connect does not bind again while Android keeps the binding for a
        // restart.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            approved = false
        }
    }

    /** Bound, registered and approved by the wearer. */
    val isApproved: Boolean
        get() = approved && service != null

    /** Whether the hub approved [capability] for this plugin. */
    fun hasCapability(capability: PluginCapability): Boolean = isApproved && capability in granted

    /**
     * The hub bits are loaded only on approval. Until then they are 0, so this is false.
     */
    val supportsNoticeSurface: Boolean
        get() = hubCapabilities and BusCapabilityBits.NOTICE_SURFACE != 0

    val supportsImageSurface: Boolean
        get() = hubCapabilities and BusCapabilityBits.IMAGE_SURFACE != 0

    /** Binds the hub's bus service, found by [NexusWire.ACTION_BUS_SERVICE]. False when there is none. */
    fun connect(): Boolean {
        if (bound) return true
        val found = context.packageManager.queryIntentServices(Intent(NexusWire.ACTION_BUS_SERVICE), 0)
            .firstOrNull()?.serviceInfo ?: return false
        val intent = Intent(NexusWire.ACTION_BUS_SERVICE).setComponent(ComponentName(found.packageName, found.name))
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        return bound
    }

    /** Unregisters and unbinds; sessions of this client stop hearing from the hub. */
    fun close() {
        runCatching { service?.unregister(busCallback) }
        if (bound) runCatching { context.unbindService(connection) }
        bound = false
        service = null
        approved = false
        // With routes cleared, running sessions get no further callbacks, not even a stop.
        routes.clear()
    }

    fun showNotice(notice: NexusNotice, imageBytes: ByteArray? = null): NexusSdkResult {
        // An image goes out only when the notice declares one and bytes are given. Otherwise the
        // notice is sent without binary.
        val withImage = notice.image != null && imageBytes != null
        val envelope = BusEnvelope(
            NexusWire.SURFACE_SHOW,
            payload = notice.toPayload(imageBytes),
            binary = if (withImage) imageBytes else null,
        )
        // A notice needs the notice bit, plus the image bit when an image is attached. For
        // example, a hub with only the notice bit answers an image notice with
        // CAPABILITY_NOT_AVAILABLE.
        val needs = BusCapabilityBits.NOTICE_SURFACE or if (withImage) BusCapabilityBits.IMAGE_SURFACE else 0
        return deliver(envelope, PluginCapability.SURFACES, needs)
    }

    fun updateNotice(update: NexusNoticeUpdate): NexusSdkResult =
        deliver(BusEnvelope(NexusWire.SURFACE_UPDATE, payload = update.toPayload()), PluginCapability.SURFACES, BusCapabilityBits.NOTICE_SURFACE)

    /** Sends a message of the plugin's own; true when it went to the hub. */
    fun send(path: String, id: String, payload: org.json.JSONObject): Boolean =
        isApproved && transmit(BusEnvelope(path, id, payload))

    /**
     * Checks registration, the granted [capability] and the hub's [hubBits] (BusCapabilityBits, all
     * needed; 0: none), and for binary images their size and pace, then sends.
     */
    internal fun deliver(envelope: BusEnvelope, capability: PluginCapability, hubBits: Int = 0): NexusSdkResult {
        // The checks run in this order, so an unapproved client reports NOT_REGISTERED even for a
        // capability it lacks.
        if (!isApproved) return NexusSdkResult.NOT_REGISTERED
        if (capability !in granted) return NexusSdkResult.CAPABILITY_NOT_GRANTED
        // Every bit of hubBits must be set. Masking clears any bit the hub lacks, so the result
        // then differs from hubBits; with hubBits 0 the test always passes.
        if (hubCapabilities and hubBits != hubBits) return NexusSdkResult.CAPABILITY_NOT_AVAILABLE
        envelope.binary?.let {
            // An empty binary is rejected before the clock is read, so it uses up no image slot.
            if (it.isEmpty()) return NexusSdkResult.INVALID_PAYLOAD
            val now = SystemClock.elapsedRealtime()
            // Notices and surfaces share this pacing. An image sent at 10000 ms blocks one at
            // 10300 ms, while one at 10400 ms goes through.
            if (lastImageAtMs != Long.MIN_VALUE && now - lastImageAtMs < IMAGE_INTERVAL_MS) return NexusSdkResult.IMAGE_RATE_LIMITED
            // The time is recorded before transmit, so an image whose send then fails still starts
            // a new interval.
            lastImageAtMs = now
        }
        // A failed transmit reports NOT_REGISTERED, the same as having no service.
        return if (transmit(envelope)) NexusSdkResult.SENT else NexusSdkResult.NOT_REGISTERED
    }

    /** Messages whose envelope id is [id] go to [handler] until [unroute]. */
    internal fun route(id: String, handler: (BusEnvelope) -> Unit) {
        routes[id] = handler
    }

    /** True when [id] was routed. */
    internal fun unroute(id: String): Boolean = routes.remove(id) != null

    /**
     * Envelopes with binary go through sendBinary and others through send. A missing service or a
     * RemoteException gives false.
     */
    private fun transmit(envelope: BusEnvelope): Boolean {
        val bus = service ?: return false
        return try {
            val binary = envelope.binary
            if (binary == null) bus.send(pluginId, envelope.path, NexusWire.encode(envelope))
            else bus.sendBinary(pluginId, envelope.path, NexusWire.encode(envelope), binary)
            true
        } catch (e: RemoteException) {
            false
        }
    }

    private fun dispatch(envelope: BusEnvelope) {
        // A routed id wins over the path, so session replies never reach callbacks.
        routes[envelope.id]?.let { return it(envelope) }
        val payload = envelope.payload
        // Paths not listed here are dropped.
        when (envelope.path) {
            NexusWire.PLUGIN_REGISTRATION -> registrationChanged(payload.optInt("result", REGISTRATION_DENIED))
            NexusWire.PLUGIN_OPEN -> callbacks.onOpen()
            NexusWire.PLUGIN_CLOSE -> callbacks.onClose()
            NexusWire.INPUT_KEY -> callbacks.onInput(NexusInputEvent(payload.optInt("action"), payload.optInt("keyCode")))
            NexusWire.NOTICE_ACTION -> callbacks.onNoticeAction(payload.optString("actionId"))
            NexusWire.NOTICE_CLOSED -> callbacks.onNoticeClosed(NexusNoticeCloseReason.fromWire(payload.optString("reason")))
            NexusWire.SKILL_INVOKE -> callbacks.onSkillInvoked(NexusSkillInvocation.from(this, envelope))
        }
    }

    /** Approval brings the granted capabilities and what the hub can draw; any other result ends it. */
    private fun registrationChanged(result: Int) {
        val bus = service
        // Approval needs both the APPROVED result and a live service; any other result clears it.
        approved = result == REGISTRATION_APPROVED && bus != null
        if (approved) {
            try {
                // Each entry of the comma-separated list is trimmed, and names that fromWireValue
                // cannot map are dropped.
                granted = bus!!.approvedCapabilities(pluginId).orEmpty().split(',')
                    .mapNotNull { PluginCapability.fromWireValue(it.trim()) }.toSet()
                hubCapabilities = bus.capabilities()
            } catch (e: RemoteException) {
                // If reading the grants fails, approval is withdrawn, but the callback below still
                // receives the APPROVED result.
                approved = false
            }
        }
        callbacks.onRegistrationState(result)
    }

    private fun label(): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * Hashes the first current signer with the same sha256 used for images. Any failure yields
     * null, which is passed to registerPlugin as is.
     */
    private fun signingCertSha256(): String? = runCatching {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners?.firstOrNull()?.let { ImageSurfaceContract.sha256(it.toByteArray()) }
    }.getOrNull()

    companion object {
        /** Registration results: 0 approved, 1 waiting for the wearer; 2 to 5 are terminal. */
        const val REGISTRATION_APPROVED = 0
        const val REGISTRATION_PENDING = 1
        const val REGISTRATION_DENIED = 2
        const val REGISTRATION_REVOKED = 3
        const val REGISTRATION_SIGNATURE_MISMATCH = 4
        const val REGISTRATION_UNSUPPORTED = 5

        /** The shortest time between two images sent over the link. */
        const val IMAGE_INTERVAL_MS = 400L

        fun create(context: Context, pluginId: String, callbacks: NexusPluginCallbacks): NexusPluginClient =
            NexusPluginClient(context, pluginId, callbacks)
    }
}
