package com.syvonex.rokidbus.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric runs these for a working org.json.
@RunWith(RobolectricTestRunner::class)
class ActivitySurfaceContractTest {
    @Test
    fun payloadCarriesEveryFieldNexusActivityPasses() {
        val content = ActivitySurfaceContent(
            glyph = "timer", primary = "Brewing", secondary = "Switchel",
            progress = ActivityProgress.Percent(36), eta = "6 min", detail = listOf("Ginger", ""),
            actions = listOf(ActivityAction("stop", "stop", "Stop")), maxDurationMs = 60_000L,
            wakeDisplay = true, badge = "2×", measure = "1.42 km", track = ActivityTrack(5, 1, 3, "km"),
        )
        val payload = ActivitySurfaceContract.toPayload("activity", content)
        assertEquals(
            """{"kind":"activity","glyph":"timer","primary":"Brewing","secondary":"Switchel",""" +
                """"progress":{"kind":"percent","value":36},"eta":"6 min","detail":["Ginger",""],""" +
                """"actions":[{"id":"stop","glyph":"stop","label":"Stop"}],"maxDurationMs":60000,""" +
                """"wakeDisplay":true,"badge":"2×","measure":"1.42 km",""" +
                """"track":{"count":5,"at":1,"target":3,"label":"km"}}""",
            payload.toString(),
        )
        assertFalse(payload.has("significant"))
    }

    @Test
    fun absentFieldsAreLeftOutAndUpdatesCarryTheirFlags() {
        val bare = ActivitySurfaceContent(glyph = "dot", primary = "Recording", progress = ActivityProgress.Indeterminate)
        assertEquals(
            """{"kind":"activity","glyph":"dot","primary":"Recording","progress":{"kind":"indeterminate"}}""",
            ActivitySurfaceContract.toPayload("activity", bare).toString(),
        )
        val quiet = ActivitySurfaceContract.toUpdatePayload("activity", bare, significant = false)
        assertEquals(false, quiet.getBoolean("significant"))
        assertFalse(quiet.has("urgent"))
        val urgent = ActivitySurfaceContract.toUpdatePayload("activity", bare, significant = true, urgent = true)
        assertEquals(true, urgent.getBoolean("significant"))
        assertEquals(true, urgent.getBoolean("urgent"))
        assertEquals("Recording", urgent.getString("primary"))
    }
}
