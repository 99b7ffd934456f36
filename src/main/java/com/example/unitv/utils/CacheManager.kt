/*
 * Keeps the account details and the stream list as JSON files in the app's cache directory, where
 * they can be cleared together at logout.
 */
package com.example.unitv.utils

import android.content.Context
import com.example.unitv.models.UserInfo
import com.google.gson.Gson
import java.io.File

object CacheManager {

    private fun userInfoFile(context: Context) = File(context.cacheDir, "user_info.json")
    private fun streamsFile(context: Context) = File(context.cacheDir, "streams.json")

    fun saveUserInfo(context: Context, userInfo: UserInfo) = userInfoFile(context).writeText(Gson().toJson(userInfo))

    /**
     * Gives null when streams.json is absent and one entry per array element otherwise, so the
     * file [1,2,3] gives three numbers.
     */
    fun loadStreams(context: Context): List<Any>? =
        streamsFile(context).takeIf { it.exists() }?.let { Gson().fromJson(it.readText(), Array<Any>::class.java)?.toList() }

    /**
     * Deleting a file that is already absent only returns false, so this can run on an empty
     * cache.
     */
    fun clearCache(context: Context) {
        userInfoFile(context).delete()
        streamsFile(context).delete()
    }
}
