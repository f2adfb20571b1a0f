/*
 * Takes a broadcast carrying a referrer string and splits it on "&". It saves the text after "="
 * of the second to fifth pieces under four fixed preference keys, then sends a local reload
 * broadcast. loadRecord reads those keys back as a DataRecord.
 */
package com.ZensaRix.Deluxe.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.ZensaRix.Deluxe.model.DataRecord

class ReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the extra is missing, nothing is saved or broadcast.
        val values = intent.getStringExtra("referrer")?.split("&") ?: return
        val editor = context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE).edit()
        // For "utm_source=a&utm_medium=b", second gets "b" and the other keys get "". A piece
        // without "=" is stored whole.
        KEYS.forEachIndexed { i, key ->
            editor.putString(key, values.getOrElse(i + 1) { "" }.substringAfter("="))
        }
        editor.apply()
        // apply updates the in-memory preferences at once, so a listener calling loadRecord sees
        // the new values.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(filterAction()))
    }

    companion object {
        private val KEYS = arrayOf("second", "third", "fourth", "fifth")

        fun prefsName() = "referrer"

        fun filterAction() = "com.ZensaRix.Deluxe.RELOAD"

        fun loadRecord(context: Context): DataRecord {
            val prefs = context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE)
            // Keys that were never saved read as "".
            val values = KEYS.map { prefs.getString(it, "")!! }
            return DataRecord(values[0], values[1], values[2], values[3])
        }
    }
}
