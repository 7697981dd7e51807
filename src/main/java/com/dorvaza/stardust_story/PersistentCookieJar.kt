/*
 * Keeps OkHttp cookies across restarts by saving each cookie's string form in private
 * SharedPreferences and reparsing them for every request. A host-only cookie is saved with its
 * host as domain, so it goes back only to that host; an expired cookie is dropped.
 */
package com.dorvaza.stardust_story

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PersistentCookieJar(context: Context) : CookieJar {
    private val sp = context.getSharedPreferences("madoka_web_session", Context.MODE_PRIVATE)
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = sp.edit()
        // Entries are keyed by cookie name alone, so a newer cookie with the same name replaces
        // the stored one, and one that the server has expired removes it.
        cookies.forEach {
            if (it.expiresAt < System.currentTimeMillis()) editor.remove(it.name)
            else editor.putString(it.name, if (it.hostOnly) "$it; domain=${it.domain}" else it.toString())
        }
        editor.apply()
    }
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val all = sp.all
        val validCookies = mutableListOf<Cookie>()
        all.forEach { (_, value) ->
            if (value is String) {
                // Each stored string is parsed against the request URL; any that parse to null (another
                // host's) or have expired are skipped.
                val cookie = Cookie.parse(url, value)
                if (cookie != null && cookie.expiresAt >= System.currentTimeMillis()) validCookies.add(cookie)
            }
        }
        return validCookies
    }
}
