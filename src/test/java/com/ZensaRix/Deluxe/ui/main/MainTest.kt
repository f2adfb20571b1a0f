/*
 * Robolectric tests start Main from the launch intent and check its WebView shadow: the loaded
 * URL, extra headers, back navigation, referrer handling and cookies. Each start builds a new
 * activity. refer sends the install-referrer broadcast, with or without the extra, then idles the
 * main looper so the receiver and any reload run before the assertions.
 */
package com.ZensaRix.Deluxe.ui.main

import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * The start URL when nothing is saved, with every subid parameter empty.
     */
    private val empty = "http://localhost/?subid1=&subid2=&subid3=&subid4="

    private fun start(): ActivityController<Main> {
        val app = getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(Main::class.java, launch).setup()
    }

    private fun web(main: ActivityController<Main>) = shadowOf(main.get().findViewById<WVX>(R.id.w_v))

    private fun refer(referrer: String?) {
        val intent = Intent("com.android.vending.INSTALL_REFERRER")
        getApplication().sendBroadcast(if (referrer == null) intent else intent.putExtra("referrer", referrer))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startLoadsTrackingPageAndBackWalksHistory() {
        val main = start()
        val web = web(main)
        assertEquals(empty, web.lastLoadedUrl)
        assertNull(web.lastAdditionalHttpHeaders)
        // With two history entries, the first back press goes back in the WebView and keeps Main
        // open. The second back press finishes it.
        web.pushEntryToHistory("a")
        web.pushEntryToHistory("b")
        main.get().onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(!main.get().isFinishing)
        main.get().onBackPressed()
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun referrerSavesRecordAndReloadsMain() {
        val main = start()
        val url = "http://localhost/?subid1=c&subid2=b&subid3=e&subid4=d"
        // The saved values are second=b, third=c, fourth=d and fifth=e, so the URL maps them to
        // subid1=c, subid2=b, subid3=e and subid4=d.
        refer("utm_source=a&utm_medium=b&utm_term=c&utm_content=d&utm_campaign=e")
        assertEquals(url, web(main).lastLoadedUrl)
        // A broadcast without the extra leaves both the saved values and the page unchanged.
        refer(null)
        assertEquals(url, web(main).lastLoadedUrl)
    }

    @Test
    fun pausedMainKeepsItsPageWhileShortReferrerIsSaved() {
        // While Main is paused, it does not reload. The two-piece referrer is still saved, so a
        // fresh start shows only subid2=b.
        val main = start().pause()
        refer("utm_source=a&utm_medium=b")
        assertEquals(empty, web(main).lastLoadedUrl)
        assertEquals("http://localhost/?subid1=&subid2=b&subid3=&subid4=", web(start()).lastLoadedUrl)
    }

    /**
     * Sets a session cookie and an unrelated one on the page, runs the page-load callbacks for
     * that URL, then clears the store. Afterward, only what Main kept remains.
     */
    private fun finishPage(cookie: String) {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("http://localhost/page", cookie)
        cookies.setCookie("http://localhost/page", "other=1")
        val view = start().get().findViewById<WVX>(R.id.w_v)
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        view.loadUrl("http://localhost/page")
        shadowOf(Looper.getMainLooper()).idle()
        cookies.removeAllCookies(null)
    }

    @Test
    fun sessionCookieOfFinishedPageIsSentOnNextStart() {
        finishPage("PHPSESSID=abc")
        // Only the PHPSESSID pair comes back, both as a Cookie header on the next load and in the
        // store. The other=1 cookie does not.
        assertEquals(mapOf("Cookie" to "PHPSESSID=abc"), web(start()).lastAdditionalHttpHeaders)
        assertEquals("PHPSESSID=abc", CookieManager.getInstance().getCookie("http://localhost/"))
    }

    @Test
    fun pageWithoutSessionCookieStoresNothing() {
        // A cookie with another name is not kept, so no headers are sent.
        finishPage("SESSION=abc")
        assertNull(web(start()).lastAdditionalHttpHeaders)
    }
}
