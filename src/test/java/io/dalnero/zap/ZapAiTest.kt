package io.dalnero.zap

import android.app.Application
import io.dalnero.zap.core.BriefError
import io.dalnero.zap.core.BriefState
import io.dalnero.zap.core.DigestState
import io.dalnero.zap.core.ZapConversation
import io.dalnero.zap.core.ZapMessage
import io.dalnero.zap.stubs.ModelServerStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZapAiTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val model = ModelServerStandIn()
    private val now = System.currentTimeMillis()
    private val chat = ZapConversation("5511987654321@s.whatsapp.net", "Bruno", false, "5511987654321", listOf(
        ZapMessage("Bruno", "Bom dia", now - 3_600_000),
        ZapMessage("Bruno", "Almoço no Lume às 12h?", now - 60_000),
        ZapMessage("Bruno", "🎤 Mensagem de voz (0:08)", now, voiceSeconds = 8),
    ), now - 120_000, false)

    @After fun stop() = model.close()

    private fun <T> answer(ask: ((T) -> Unit) -> Unit): T {
        val done = CountDownLatch(1)
        var state: T? = null
        ask { state = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return state!!
    }

    private fun brief() = answer<BriefState> { ZapAi.summarize(app, chat, chat.messages, it) }

    @Test fun summarizesThroughTheModelAndMapsEachError() {
        assertEquals(BriefState.Failed(BriefError.NO_KEY), brief())
        ZapSettings(app).apply { setAiKey("key-1"); setAiBaseUrl(model.baseUrl); setAiModel("small") }

        val ready = brief() as BriefState.Ready
        assertEquals("Bruno: Almoço no Lume às 12h? Bruno: [voice message 8s — not available]", ready.brief.summary)
        assertEquals(listOf(3, 0, 1), ready.brief.let { listOf(it.messages, it.voiceHeard, it.voiceMissing) })
        assertEquals("/v1/models/small:generateContent?key=key-1", model.requests.last().first)

        val day = answer<DigestState> { ZapAi.digest(app, listOf(chat to chat.messages.drop(1)), it) } as DigestState.Ready
        assertEquals(chat.key, day.digest.items.single().chatKey)
        assertEquals(listOf(1, 2), listOf(day.digest.chats, day.digest.messages))

        for ((code, error) in listOf(403 to BriefError.BAD_KEY, 429 to BriefError.LIMIT, 500 to BriefError.FAILED)) {
            model.errorCode = code
            assertEquals(BriefState.Failed(error), brief())
        }
        model.errorCode = 400
        model.errorBody = """{"error": {"code": 400, "message": "API key not valid.", "status": "INVALID_ARGUMENT"}}"""
        assertEquals(BriefState.Failed(BriefError.BAD_KEY), brief())
        // Nothing listens where the model was.
        ZapSettings(app).setAiBaseUrl(ModelServerStandIn().run { baseUrl.also { close() } })
        assertEquals(BriefState.Failed(BriefError.OFFLINE), brief())
    }
}
