/*
 * Covers phone-side jobs that need no hub. The first is ZapSender's path through a locked but
 * trusted keyguard into WhatsApp. The second covers the app's stores: ZapPeople, ZapImported and
 * ZapRecents merged by ZapContacts into one directory, ZapPlaces kept encrypted in preferences,
 * and ZapSettings' arrival mode.
 */
package io.dalnero.zap

import android.app.KeyguardManager
import android.content.Intent
import io.dalnero.zap.core.ContactFile
import io.dalnero.zap.core.SendOutcome
import io.dalnero.zap.core.SuggestedPlace
import io.dalnero.zap.stubs.AndroidKeyStoreStandIn
import io.dalnero.zap.stubs.WhatsAppStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 11 (over a trusted lock screen; the send helper itself is in ZapSendServiceTest) and 15 (the app's
 * stores; the core rules are in core/RulesTest).
 */
@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun job11_overATrustedLockScreenWhatsAppOpensThroughTheUnlockActivity() {
        // The instance is not kept; it is built only for what it sets up in the app.
        WhatsAppStandIn(app)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // A showing keyguard on an unlocked device is the trusted case. The send must first start
        // ZapUnlockActivity instead of the chat.
        keyguard.setKeyguardLocked(true)
        keyguard.setIsDeviceLocked(false)
        val outcomes = mutableListOf<SendOutcome>()
        ZapSender.send(app, "351912345678", "Chego já") { outcomes += it }
        val unlock = shadowOf(app).nextStartedActivity
        assertEquals(ZapUnlockActivity::class.java.name, unlock.component!!.className)
        Robolectric.buildActivity(ZapUnlockActivity::class.java, unlock).create()
        // Once the unlock activity exists and the keyguard drops, the chat opens as ACTION_VIEW
        // into WhatsApp, with the number in its data. The only outcome reported is HELPER_OFF, and
        // TRUSTED is traced as the lock state.
        keyguard.setKeyguardLocked(false)
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "com.whatsapp", chat.action to chat.`package`)
        assertTrue(chat.dataString!!.contains("351912345678"))
        assertEquals(listOf(SendOutcome.HELPER_OFF), outcomes)
        assertEquals("TRUSTED", app.getSharedPreferences("zap_send_trace", 0).getString("lock", null))
    }

    @Test fun job15_peopleImportsAndRecentsMakeTheDirectoryAndPlacesStayEncrypted() {
        AndroidKeyStoreStandIn.install()
        ZapPeople(app).remember("351912345678", "Ana (3 messages)", 1_000)
        // Of these two remembered names, the count suffix is stripped from Ana's, and the name
        // that is only a count leaves its number out of the directory.
        ZapPeople(app).remember("351911111111", "(2 messages)", 1_000)
        assertEquals(2, ZapImported(app).add(listOf(ContactFile.Entry("351912345678", "Ana Sousa"), ContactFile.Entry("5511987654321", "Bruno"))))
        // The count is 0 because the number is already imported, yet the directory later shows the
        // new name. Re-importing renames an entry without counting it.
        assertEquals(0, ZapImported(app).add(listOf(ContactFile.Entry("5511987654321", "Bruno Alves"))))
        ZapRecents(app).touch(ZapPeople.idFor("5511987654321"), 5_000)
        // One person per number: the one who wrote wins over the import.
        assertEquals(listOf("Ana" to 1_000L, "Bruno Alves" to 5_000L), ZapContacts(app).directory().map { it.name to it.lastUsedMs })

        // save returns true for a new place.
        assertEquals(true, ZapPlaces.save(app, SuggestedPlace("Lume", "Rua Augusta 10"), "Ana"))
        ZapPlaces.save(app, SuggestedPlace("Café", "Rua Nova 1"), "Bruno")
        // Same address, other letter case: this save replaces the first place. The newer name and
        // address are kept, and it lists first.
        ZapPlaces.save(app, SuggestedPlace("Lume Bar", "RUA AUGUSTA 10"), "Ana")
        assertEquals(listOf("Lume Bar", "Café"), ZapPlaces.list(app).map { it.name })
        ZapPlaces.remove(app, "Rua Nova 1")
        assertEquals(listOf("RUA AUGUSTA 10"), ZapPlaces.list(app).map { it.address })
        // No raw preference value contains the address text, which proves places are stored
        // encrypted.
        assertFalse(app.getSharedPreferences("zap_places", 0).all.values.joinToString().contains("AUGUSTA"))

        ZapSettings(app).setArrivalMode(9)
        // An out-of-range mode of 9 reads back as 2.
        assertEquals(2, ZapSettings(app).arrivalMode())
    }
}
