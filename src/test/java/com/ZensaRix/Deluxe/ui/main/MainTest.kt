package com.ZensaRix.Deluxe.ui.main

import com.ZensaRix.Deluxe.R
import com.ZensaRix.Deluxe.util.WVX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {

    private fun start(): Main {
        val app = getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(Main::class.java, launch).setup().get()
    }

    private fun web(main: Main) = shadowOf(main.findViewById<WVX>(R.id.w_v))

    @Test
    fun startLoadsTrackingPageAndBackWalksHistory() {
        val main = start()
        val web = web(main)
        assertEquals("http://localhost/?subid1=&subid2=&subid3=&subid4=", web.lastLoadedUrl)
        assertNull(web.lastAdditionalHttpHeaders)
        web.pushEntryToHistory("http://localhost/a")
        web.pushEntryToHistory("http://localhost/b")
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(!main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
