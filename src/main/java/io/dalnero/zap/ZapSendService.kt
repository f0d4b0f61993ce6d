/*
 * Taps the Send button of the messaging app on the wearer's behalf through accessibility. A caller
 * arms one PendingSend together with an outcome callback. Each accessibility event from the armed
 * package makes handle inspect the active window, and the first successful tap reports SENT. The
 * shared state lives in the companion, so only one send is armed at a time, and arm replaces any
 * earlier send without reporting it. finish clears the armed send and the callback under one lock,
 * so an outcome is reported at most once, even when a tap and expire race. For a photo shared to a
 * name, pick advances the picker state one step per window change.
 */
package io.dalnero.zap

import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import io.dalnero.zap.PendingSend.Picker
import io.dalnero.zap.core.SendOutcome

/**
 * The send helper: while a [PendingSend] is armed and not yet expired, it finds WhatsApp's Send
 * button in the armed package's window and taps it. A photo shared to a name first walks
 * WhatsApp's share picker: search, type the name, choose the row, then Send.
 */
class ZapSendService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Events are ignored while nothing is armed or when they come from another package.
        // rootInActiveWindow may be null while windows are changing.
        val pending = armed ?: return
        if (event?.packageName?.toString() != pending.pkg) return
        rootInActiveWindow?.let { handle(it) }
    }

    override fun onInterrupt() {}

    /** Acts for the armed send on the window under [root]. */
    internal fun handle(root: AccessibilityNodeInfo) {
        val pending = armed ?: return
        // Past its deadline the send is left to expire.
        if (System.currentTimeMillis() > pending.expiresAtMs) return
        if (root.packageName?.toString() != pending.pkg) return
        // Only a photo with a non-blank name goes through the picker. A text send, or a photo
        // without a name, taps Send as soon as it appears.
        val name = pending.name?.takeIf { pending.photo && it.isNotBlank() }
        val send = find(root) { isSend(it, pending.pkg) }
        // In the picker a Send only counts once the person is chosen.
        if (send != null && (name == null || pending.picker == Picker.NONE || pending.picker == Picker.CHOSEN)) {
            // When the tap fails, the send stays armed and the next event tries again. The return
            // keeps a visible Send button from also driving the picker.
            if (click(send)) {
                Log.i(TAG, "send tapped")
                finish(pending, SendOutcome.SENT)
            }
            return
        }
        if (name != null) pick(root, pending, name)
    }

    /** One step through the share picker per window change. */
    private fun pick(root: AccessibilityNodeInfo, pending: PendingSend, name: String) {
        // The states advance NONE, SEARCHING, TYPED, CHOSEN. Each call performs at most one action
        // and returns, because the window has to redraw before the node for the next step can be
        // found.
        if (pending.picker == Picker.NONE) {
            // The search field may be open already; otherwise its button opens it.
            if (find(root) { it.isEditable } == null) {
                // When the search button is not found or the tap fails, the state stays NONE and a
                // later event retries.
                find(root) { label(it) in SEARCH_LABELS }?.let { if (click(it)) pending.picker = Picker.SEARCHING }
                return
            }
            pending.picker = Picker.SEARCHING
        }
        if (pending.picker == Picker.SEARCHING) {
            // The first editable node in tree order is taken as the search box.
            val field = find(root) { it.isEditable } ?: return
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, name)
            }
            // ACTION_SET_TEXT puts the whole name into the field in one action, so no keystrokes
            // are simulated. On failure the state stays SEARCHING.
            if (field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) pending.picker = Picker.TYPED
            return
        }
        if (pending.picker == Picker.TYPED) {
            // A result row must match the name exactly, ignoring case and outer spaces: "Ana" does
            // not match "Ana Paula". The editable search box is excluded because it holds the same
            // text.
            find(root) { !it.isEditable && it.text?.toString()?.trim().equals(name.trim(), ignoreCase = true) }
                ?.let { if (click(it)) pending.picker = Picker.CHOSEN }
        }
    }

    /**
     * Searches depth first, checking each parent before its children, and returns the first match.
     * When several nodes match, the one earliest in tree order wins.
     */
    private fun find(node: AccessibilityNodeInfo, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (match(node)) return node
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { child -> find(child, match)?.let { return it } }
        }
        return null
    }

    /**
     * Returns the trimmed, lowercased content description, or null when the node has none, for
     * comparison with the English and Portuguese label sets.
     */
    private fun label(node: AccessibilityNodeInfo) = node.contentDescription?.toString()?.trim()?.lowercase()

    /**
     * A node counts as Send when it has the package's send view id or, failing that, a Send label.
     * Nodes not visible to the user never count.
     */
    private fun isSend(node: AccessibilityNodeInfo, pkg: String) =
        node.isVisibleToUser && (node.viewIdResourceName == "$pkg:id/send" || label(node) in SEND_LABELS)

    /** Taps [node], or the nearest tappable view holding it. */
    private fun click(node: AccessibilityNodeInfo): Boolean {
        // Labels and icons are often not clickable themselves, so the loop climbs to the enclosing
        // clickable view. A chain with no clickable view gives false.
        var target: AccessibilityNodeInfo? = node
        while (target != null && !target.isClickable) target = target.parent
        return target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
    }

    companion object {
        private const val TAG = "ZapSendService"
        private val SEND_LABELS = setOf("send", "enviar")
        private val SEARCH_LABELS = setOf("search", "pesquisar")

        /**
         * The service reads this on its event thread while arm, disarm and finish write it, so it
         * is volatile. Changes that touch both fields go through synchronized on the companion.
         */
        @Volatile private var armed: PendingSend? = null
        private var onOutcome: ((SendOutcome) -> Unit)? = null

        /** Waits for [pending]'s chat to open; [onOutcome] hears how it ended. */
        fun arm(pending: PendingSend, onOutcome: (SendOutcome) -> Unit) = synchronized(this) {
            armed = pending
            this.onOutcome = onOutcome
        }

        /** Withdraws the armed send without an outcome. */
        fun disarm() = synchronized(this) {
            armed = null
            onOutcome = null
        }

        /** [pending]'s time is up: if it is still armed, the wearer has to tap Send (OPENED_FOR_THUMB). */
        fun expire(pending: PendingSend) = finish(pending, SendOutcome.OPENED_FOR_THUMB)

        /** Reports [outcome] once, and only while [pending] is the armed send. */
        private fun finish(pending: PendingSend, outcome: SendOutcome) {
            // The callback is taken and both fields are cleared inside the lock, then the callback
            // is invoked outside it. A second finish for the same send finds armed cleared and
            // returns.
            val report = synchronized(this) {
                // This return leaves finish itself, so a stale send reports nothing.
                if (armed !== pending) return
                armed = null
                onOutcome.also { onOutcome = null }
            }
            report?.invoke(outcome)
        }

        /** Whether the wearer turned the send helper on in the accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, ZapSendService::class.java)
            // The setting is a colon-separated list of flattened component names; it is null when
            // no service is enabled.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // Comparing parsed ComponentNames matches an entry written in either the short or the
            // full class form.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        /** Whether [ZapNotificationListener] may read notifications. */
        fun isNotificationAccessGranted(context: Context): Boolean =
            context.getSystemService(NotificationManager::class.java)
                ?.isNotificationListenerAccessGranted(ComponentName(context, ZapNotificationListener::class.java)) == true
    }
}
