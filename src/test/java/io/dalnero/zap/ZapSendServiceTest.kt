/*
 * Robolectric tests of the send path. ZapSender opens the messaging app and arms ZapSendService,
 * an accessibility service. Fed hand-built node trees through handle, the service taps the send
 * control and reports a SendOutcome to the armed callback. The first test covers a normal send, a
 * send left to the wearer after its wait, one past its deadline, a withdrawn one and the service
 * being switched off. The second follows a photo through the share picker, step by step through
 * the PendingSend.Picker states.
 */
package io.dalnero.zap

import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import io.dalnero.zap.core.SendOutcome
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZapSendServiceTest {
    /**
     * Created once per test instance; handle is called on it directly with hand-built trees.
     */
    private val service = Robolectric.setupService(ZapSendService::class.java)
    /**
     * Collects outcomes from every send in a test, so each check sees the whole history in order.
     */
    private val outcomes = mutableListOf<SendOutcome>()

    /**
     * Every node is visible to the user and belongs to the messaging app unless another package is
     * given; children are attached through the shadow.
     */
    private fun node(
        pkg: String = WA, id: String? = null, desc: String? = null, text: String? = null,
        clickable: Boolean = false, editable: Boolean = false, vararg children: AccessibilityNodeInfo,
    ) = AccessibilityNodeInfo.obtain().apply {
        packageName = pkg; viewIdResourceName = id; contentDescription = desc; this.text = text
        isClickable = clickable; isEditable = editable; isVisibleToUser = true
        children.forEach { shadowOf(this).addChild(it) }
    }

    /**
     * Arms a PendingSend directly, without opening the app; the deadline is now plus inMs, so a
     * negative inMs makes it already expired.
     */
    private fun arm(photo: Boolean = false, name: String? = null, inMs: Long = 20_000L) =
        PendingSend(WA, "oi", System.currentTimeMillis() + inMs, photo, name).also { p -> ZapSendService.arm(p) { outcomes += it } }

    @Test
    fun senderArmsTheHelperWhichTapsSendInWhatsAppOrExpiresToOpenedForThumb() {
        val app = RuntimeEnvironment.getApplication()
        // The app must look installed for ZapSender to launch it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = WA })
        // Listing the service among the enabled accessibility services lets the sender arm it;
        // clearing the list later yields HELPER_OFF.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "io.dalnero.zap/.ZapSendService")
        val trace = app.getSharedPreferences("zap_send_trace", 0)
        ZapSender.send(app, "5511987654321", "oi") { outcomes += it }
        assertEquals(WA, shadowOf(app).nextStartedActivity.`package`)
        // A send control in some other package must never be tapped.
        val elsewhere = node("com.other", "$WA:id/send", clickable = true)
        service.handle(node("com.other", children = arrayOf(elsewhere)))
        // The send sits inside a tappable frame: the frame is what gets tapped.
        val frame = node(clickable = true, children = arrayOf(node(id = "$WA:id/send")))
        service.handle(node(children = arrayOf(node(id = "$WA:id/entry", editable = true, text = "oi"), frame)))
        assertEquals(listOf(SendOutcome.SENT), outcomes)
        assertEquals(emptyList<Int>(), shadowOf(elsewhere).performedActions)
        assertEquals(listOf(ACTION_CLICK), shadowOf(frame).performedActions)
        // The outcome and a lock value are written to the trace preferences.
        assertEquals("SENT" to "OPEN", trace.getString("outcome", null) to trace.getString("lock", null))

        // Nobody taps: 20.5 s later the wearer is left to tap Send, reported once.
        ZapSender.send(app, "5511987654321", "oi") { outcomes += it }
        // Idling 21 seconds of main-looper time runs the delayed expiry, which adds exactly one
        // outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(listOf(SendOutcome.SENT, SendOutcome.OPENED_FOR_THUMB), outcomes)
        assertEquals("OPENED_FOR_THUMB", trace.getString("outcome", null))

        // Past its deadline the helper leaves the chat alone; a withdrawn send reports nothing.
        val late = arm(inMs = -1L)
        // A clickable node described as a send control, left untouched because the deadline has
        // passed.
        val send = node(desc = "Enviar", clickable = true)
        service.handle(node(children = arrayOf(send)))
        assertEquals(emptyList<Int>(), shadowOf(send).performedActions)
        // Disarming first means expiring the old send adds no outcome.
        ZapSendService.disarm()
        ZapSendService.expire(late)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        // With the service no longer listed, the send reports HELPER_OFF at once, before any
        // looper idling.
        ZapSender.send(app, "5511987654321", "oi") { outcomes += it }
        assertEquals(listOf(SendOutcome.SENT, SendOutcome.OPENED_FOR_THUMB, SendOutcome.HELPER_OFF), outcomes)
    }

    @Test
    fun walksTheSharePickerToTheNamedPersonBeforeSending() {
        // A photo addressed to a named person makes the helper work through the share picker
        // before sending.
        val pending = arm(photo = true, name = "Ana Lima")
        val search = node(desc = "Search", clickable = true)
        // Tapping search moves the picker to SEARCHING.
        service.handle(node(children = arrayOf(search)))
        assertEquals(PendingSend.Picker.SEARCHING, pending.picker)

        val field = node(editable = true)
        // The editable field receives the name through a single ACTION_SET_TEXT, and the picker
        // becomes TYPED.
        service.handle(node(children = arrayOf(field)))
        assertEquals(PendingSend.Picker.TYPED, pending.picker)
        assertEquals("Ana Lima", shadowOf(field).performedActionsWithArgs.single().second.getCharSequence(
            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals(ACTION_SET_TEXT, shadowOf(field).performedActions.single())

        val other = node(clickable = true, children = arrayOf(node(text = "Ana Souza")))
        // This row matches the name ignoring case; the row sharing only the first name is left
        // alone.
        val ana = node(clickable = true, children = arrayOf(node(text = "ana lima")))
        // A Send before the person is chosen is not pressed.
        val early = node(desc = "Send", clickable = true)
        // Only the matching row is tapped and the picker becomes CHOSEN; no outcome is reported
        // yet.
        service.handle(node(children = arrayOf(node(editable = true, text = "Ana Lima"), other, ana, early)))
        assertEquals(PendingSend.Picker.CHOSEN, pending.picker)
        assertEquals(listOf(ACTION_CLICK), shadowOf(ana).performedActions)
        assertEquals(emptyList<Int>(), shadowOf(other).performedActions + shadowOf(early).performedActions)
        assertEquals(emptyList<SendOutcome>(), outcomes)

        // Once the person is chosen, a Send on the next screen is tapped and SENT reported.
        service.handle(node(children = arrayOf(node(desc = "Send", clickable = true))))
        assertEquals(listOf(SendOutcome.SENT), outcomes)
    }

    private companion object { const val WA = "com.whatsapp" }
}
