package com.example.technogymapp

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class TGBaseUrlTest {
    @Test
    fun joinsTheGivenSegmentsInOrderAfterTheBaseWithoutItsSlash() {
        assertEquals(
            "https://cms-dev.fitcloud.example/api/feed/v1/IT?_c=it-IT",
            TGBaseUrl.Social.buildUrl(TGEnvironment.Dev, "feed", null, "v1", null, "IT", Locale.ITALY)
        )
        assertEquals("https://pay-test.fitcloud.example?_c=en-GB", TGBaseUrl.Pay.buildUrl(TGEnvironment.Dev, null, null, null, null, null, Locale.UK))
    }
}
