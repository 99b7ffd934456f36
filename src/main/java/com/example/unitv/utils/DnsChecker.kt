/*
 * Chooses a working server address for the saved account by reading a JSON list of addresses from
 * panelUrl and probing each address with the saved login.
 */
package com.example.unitv.utils

import android.content.SharedPreferences
import com.example.unitv.network.RetrofitClient
import com.google.gson.Gson
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DnsChecker {

    /** Saves and hands on the first of the panel's addresses that takes the saved login; else the saved baseUrl. */
    fun checkAndUpdateDns(prefs: SharedPreferences, callback: (String?) -> Unit) {
        // The callback also runs on this IO thread, not on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val username = prefs.getString("username", null).orEmpty()
            val password = prefs.getString("password", null).orEmpty()
            val found = try {
                // A missing panelUrl throws at URL(null), so it ends in the outer catch like a
                // failed fetch; addresses are tried in list order and the first that works is
                // kept.
                Gson().fromJson(URL(prefs.getString("panelUrl", null)).readText(), Array<String>::class.java).firstOrNull {
                    try {
                        // The body is closed to release the connection; a 401 for wrong
                        // credentials counts as a failure.
                        RetrofitClient.getApiForUrl(it).getUserInfo(username, password).run { body()?.close(); isSuccessful }
                    } catch (e: Exception) {
                        false
                    }
                }
            } catch (e: Exception) {
                null
            }
            if (found != null) prefs.edit().putString("baseUrl", found).apply()
            // Gives null only when no address was found and none was saved.
            callback(found ?: prefs.getString("baseUrl", null))
        }
    }
}
