/*
 * Runs ZapAi's chat brief and day digest against a local model server, and maps each failure to a
 * BriefError. VoiceFolder acts as a granted document tree holding one voice note in the current
 * ISO week's folder. Remembering that tree with ZapVoiceNotes lets a voice note be sent as audio
 * instead of being counted as missing. The answer helper turns ZapAi's callbacks into blocking
 * results. Teardown closes the server and restores the default locale the test changes.
 */
package io.dalnero.zap

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import io.dalnero.zap.core.BriefError
import io.dalnero.zap.core.BriefState
import io.dalnero.zap.core.DigestState
import io.dalnero.zap.core.ZapConversation
import io.dalnero.zap.core.ZapMessage
import io.dalnero.zap.stubs.ModelServerStandIn
import java.io.File
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A granted folder of voice notes: this week's folder, named year and ISO week, holds one just saved. */
class VoiceFolder : ContentProvider() {
    /**
     * Formatted with Locale.ROOT, so the digits stay ASCII whatever the default locale. Week 5
     * gives the four-digit year followed by 05.
     */
    private val week = LocalDate.now().let { "%d%02d".format(Locale.ROOT, it.get(IsoFields.WEEK_BASED_YEAR), it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) }
    override fun onCreate() = true
    /**
     * Row values follow the caller's projection in this order: id, mime type, last-modified and
     * display name. The "notes" tree gives one directory named for the week; any other document
     * gives one voice note stamped now.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(p).apply {
        if (DocumentsContract.getDocumentId(uri) == "notes") addRow(arrayOf(week, DocumentsContract.Document.MIME_TYPE_DIR, 0L, week))
        else addRow(arrayOf("$week/PTT-1.opus", "audio/ogg", System.currentTimeMillis(), "PTT-1.opus"))
    }
    override fun getType(uri: Uri) = "audio/ogg"
    /**
     * Every open creates a new temp file holding only the four-byte OggS marker.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("note", ".opus").apply { writeBytes("OggS".toByteArray()) }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ZapAiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val model = ModelServerStandIn()
    private val now = System.currentTimeMillis()
    private val locale = Locale.getDefault()
    /**
     * The last message is an 8-second voice note. It counts as missing unless a remembered voice
     * folder holds it.
     */
    private val chat = ZapConversation("5511987654321@s.whatsapp.net", "Bruno", false, "5511987654321", listOf(
        ZapMessage("Bruno", "Bom dia", now - 3_600_000),
        ZapMessage("Bruno", "Almoço no Lume às 12h?", now - 60_000),
        ZapMessage("Bruno", "🎤 Mensagem de voz (0:08)", now, voiceSeconds = 8),
    ), now - 120_000, false)

    @After fun stop() { model.close(); Locale.setDefault(locale) }

    /**
     * A latch blocks for up to 20 s until ZapAi calls back. On timeout the assertion fails;
     * otherwise the captured state is returned.
     */
    private fun <T> answer(ask: ((T) -> Unit) -> Unit): T {
        val done = CountDownLatch(1)
        var state: T? = null
        ask { state = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return state!!
    }

    private fun brief() = answer<BriefState> { ZapAi.summarize(app, chat, chat.messages, it) }

    @Test fun summarizesThroughTheModelAndMapsEachError() {
        // With no key set, the brief fails with NO_KEY before any request.
        assertEquals(BriefState.Failed(BriefError.NO_KEY), brief())
        ZapSettings(app).apply { setAiKey("key-1"); setAiBaseUrl(model.baseUrl); setAiModel("small") }

        val ready = brief() as BriefState.Ready
        assertEquals("Bruno: Almoço no Lume às 12h? Bruno: [voice message 8s — not available]", ready.brief.summary)
        assertEquals(listOf(3, 0, 1), ready.brief.let { listOf(it.messages, it.voiceHeard, it.voiceMissing) })
        // The model name and the key both travel in the request path.
        assertEquals("/v1/models/small:generateContent?key=key-1", model.requests.last().first)
        // The voice note in its week's folder goes along as audio, whatever digits the locale writes.
        Robolectric.setupContentProvider(VoiceFolder::class.java, "voice")
        ZapVoiceNotes.remember(app, DocumentsContract.buildTreeDocumentUri("voice", "notes"))
        // The ar-EG locale writes digits other than ASCII. Finding the note anyway proves the week
        // folder is matched without using the default locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        assertEquals(listOf(1, 0), (brief() as BriefState.Ready).brief.let { listOf(it.voiceHeard, it.voiceMissing) })
        Locale.setDefault(locale)

        // The first message is dropped, so the digest counts one chat and two messages.
        val day = answer<DigestState> { ZapAi.digest(app, listOf(chat to chat.messages.drop(1)), it) } as DigestState.Ready
        assertEquals(chat.key, day.digest.items.single().chatKey)
        assertEquals(listOf(1, 2), listOf(day.digest.chats, day.digest.messages))

        for ((code, error) in listOf(403 to BriefError.BAD_KEY, 429 to BriefError.LIMIT, 500 to BriefError.FAILED)) {
            model.errorCode = code
            assertEquals(BriefState.Failed(error), brief())
        }
        model.errorCode = 400
        // This 400 body reports an invalid key, so it maps to BAD_KEY rather than FAILED.
        model.errorBody = """{"error": {"code": 400, "message": "API key not valid.", "status": "INVALID_ARGUMENT"}}"""
        assertEquals(BriefState.Failed(BriefError.BAD_KEY), brief())
        // Nothing listens where the model was.
        ZapSettings(app).setAiBaseUrl(ModelServerStandIn().run { baseUrl.also { close() } })
        assertEquals(BriefState.Failed(BriefError.OFFLINE), brief())
    }
}
