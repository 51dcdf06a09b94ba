/*
 * Persists cookies per host in private SharedPreferences as one "name=value; name=value" string.
 * capture merges a response's Set-Cookie headers into that string, and applyTo sends it back as
 * the Cookie header on later connections to the same host. All methods are synchronized on the
 * jar.
 */
package cn.rw.classroom.core

import android.content.Context
import java.net.HttpURLConnection

/** Small persistent cookie jar, keyed by host. */
class CookieJar(context: Context) {
    private val prefs = context.getSharedPreferences("zzx.cookies", Context.MODE_PRIVATE)

    @Synchronized
    fun applyTo(conn: HttpURLConnection) {
        val host = conn.url.host ?: return
        val cookie = prefs.getString(host, "").orEmpty()
        if (cookie.isNotEmpty()) conn.setRequestProperty("Cookie", cookie)
    }

    @Synchronized
    fun capture(conn: HttpURLConnection) {
        val host = conn.url.host ?: return
        // Header names are matched case-insensitively, and only the first matching entry's values
        // are used.
        val incoming = conn.headerFields
            .entries.firstOrNull { it.key?.equals("Set-Cookie", true) == true }
            ?.value
            .orEmpty()
        if (incoming.isEmpty()) return
        val values = linkedMapOf<String, String>()
        // Rebuilds the stored string into an ordered map so that incoming cookies overwrite
        // existing names in place.
        prefs.getString(host, "").orEmpty().split(";").filter { it.contains("=") }.forEach {
            values[it.substringBefore('=').trim()] = it.substringAfter('=').trim()
        }
        incoming.forEach { header ->
            val first = header.substringBefore(';')
            // Only the part before the first ';' is kept, so attributes are dropped; "sid=abc;
            // Path=/" gives name sid and value abc.
            val name = first.substringBefore('=').trim()
            val value = first.substringAfter('=', "").trim()
            if (name.isNotEmpty()) {
                // An empty or "deleted" value removes the stored cookie
                if (value.isEmpty() || value.equals("deleted", true)) values.remove(name) else values[name] = value
            }
        }
        // The map is written back joined by "; ", so removed names drop out of the stored string.
        prefs.edit().putString(host, values.entries.joinToString("; ") { "${it.key}=${it.value}" }).apply()
    }

    @Synchronized fun clear() = prefs.edit().clear().apply()
    /**
     * True when any host has a non-empty stored cookie string.
     */
    @Synchronized fun hasSession(): Boolean = prefs.all.values.any { it.toString().isNotEmpty() }
}
