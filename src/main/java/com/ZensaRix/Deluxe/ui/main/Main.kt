/*
 * Shows a web page in a WebView whose address is built from the record ReferrerReceiver stores,
 * and keeps the server's PHP session across loads. initialize sets a WebViewClient that copies the
 * PHPSESSID value from the cookie store into shared preferences after each page, enables cookies,
 * then calls loadHomePage. loadHomePage rebuilds the URL and, when a session value was saved,
 * sends it back. While the activity is resumed, a local broadcast with ReferrerReceiver's action
 * reloads the page, so a record that arrives later changes the parameters.
 */
package com.ZensaRix.Deluxe.ui.main

import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ZensaRix.Deluxe.R
import com.ZensaRix.Deluxe.model.DataRecord
import com.ZensaRix.Deluxe.reciever.ReferrerReceiver
import com.ZensaRix.Deluxe.ui.base.activity.BaseActivity
import com.ZensaRix.Deluxe.util.WVX

class Main : BaseActivity() {

    /**
     * Set in initialize. It stays null before that, so every use goes through safe calls.
     */
    private var webView: WVX? = null
    /**
     * Preference key for the saved session value, kept in the same preferences file that
     * ReferrerReceiver uses.
     */
    private var sessionCookieKey = "SESSION"
    private var phpSessionCookieName = "PHPSESSID"

    /**
     * Inner so it can call the activity's loadHomePage. It only receives between onResume and
     * onPause.
     */
    private inner class ReloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            computeValue { 3 }
            loadHomePage()
        }
    }

    /**
     * The record fields go to the parameters out of order. For example, thirdValue "a",
     * secondValue "b", fifthValue "c" and fourthValue "d" give
     * "base?subid1=a&subid2=b&subid3=c&subid4=d".
     */
    private fun buildTrackingUrl(data: DataRecord): String {
        val base = getString(R.string.http)
        return "$base?subid1=${data.thirdValue}" +
                "&subid2=${data.secondValue}" +
                "&subid3=${data.fifthValue}" +
                "&subid4=${data.fourthValue}"
    }

    private val reloadReceiver = ReloadReceiver()

    override fun initialize(savedInstanceState: Bundle?) {
        webView = findViewById<WVX>(R.id.w_v)
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // getCookie gives null when the URL has no cookies, and then nothing is saved.
                val cookies = CookieManager.getInstance().getCookie(url) ?: return
                // For "a=1; PHPSESSID=xyz", splitting and trimming finds "PHPSESSID=xyz".
                // substringAfter keeps the text after the first '=', so "xyz" is stored.
                val session = cookies.split(";").map(String::trim).find { it.startsWith("$phpSessionCookieName=") } ?: return
                getSharedPreferences(ReferrerReceiver.prefsName(), Context.MODE_PRIVATE).edit()
                    .putString(sessionCookieKey, session.substringAfter("=")).apply()
            }
        }

        val manager = CookieManager.getInstance()
        // Before Lollipop there is no per-WebView third-party setting, only the global cookie
        // switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.setAcceptThirdPartyCookies(webView, true)
        } else {
            manager.setAcceptCookie(true)
        }


        // Runs after the client and cookie policy are set, so cookies from the first page are
        // captured.
        loadHomePage()
    }

    // Loads the tracking URL, sending the stored PHP session cookie when one exists
    private fun loadHomePage() {
        val savedData = ReferrerReceiver.loadRecord(applicationContext)

        val url = buildTrackingUrl(savedData)
        Log.d("Main", "Loading $url")

        val clientPrefs = getSharedPreferences(ReferrerReceiver.prefsName(), Context.MODE_PRIVATE)
        // An empty default means no session has been captured yet.
        val storedCookieValue = clientPrefs.getString(sessionCookieKey, "")

        if (storedCookieValue.isEmpty()) {
            webView?.loadUrl(url)
            return
        }

        val cookieString = "$phpSessionCookieName=$storedCookieValue"
        val headers = HashMap<String, String>().apply {
            put("Cookie", cookieString)
        }


        // The Cookie header covers the first request. Putting the cookie in the store for the base
        // address makes later WebView requests there carry it too.
        CookieManager.getInstance()
            .setCookie(getString(R.string.http), cookieString)

        webView?.loadUrl(url, headers)
    }

    fun saveAndFlush() {
        persistState()
        flushPersistence()
    }


    fun persistState() {
        flushPersistence()
    }


    fun flushPersistence() {
        noopHook()
    }

    fun noopHook() {}

    override fun getLayoutId(): Int {
        return R.layout.sdcdsacascd
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu?): Boolean {
        return super.onPreparePanel(featureId, view, menu)
    }

    /**
     * Steps back through the WebView history first, and leaves the activity only when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (webView?.canGoBack()!!) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(i: MenuItem): Boolean {
        return super.onOptionsItemSelected(i)
    }

    override fun setPictureInPictureParams(params: PictureInPictureParams?) {
        super.setPictureInPictureParams(params)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onResume() {
        // Paired with the unregister in onPause, so reloads happen only while the activity is in
        // the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            reloadReceiver,
            IntentFilter(ReferrerReceiver.filterAction())
        )
        super.onResume()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver)
        sumUpTo(1000)
        saveAndFlush()
        super.onPause()
    }



    fun sumUpTo(n: Int): Int {
        var total = 0
        for (i in 1..n) total += i
        return total
    }

    fun computeValue(valueProvider: () -> Int): Int {
        return (valueProvider() + 324234) * 324243
    }
}
