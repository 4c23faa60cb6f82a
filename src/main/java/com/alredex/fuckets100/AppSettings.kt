/*
 * User settings kept in shared preferences: the address of the account and homework server, and
 * the ETS100 directory that local mode reads.
 */
package com.alredex.fuckets100

import android.content.Context
import android.os.Environment
import java.io.File

object AppSettings {
    const val SERVER_URL = "server_url"
    const val ETS100_ROOT = "ets100_root"

    fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun serverUrl(context: Context): String =
        prefs(context).getString(SERVER_URL, null) ?: "http://localhost:8080"

    fun ets100Root(context: Context): File =
        File(prefs(context).getString(ETS100_ROOT, null) ?: "${Environment.getExternalStorageDirectory()}/ETS100")
}
