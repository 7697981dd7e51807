/*
 * Keeps OkHttp cookies across restarts by saving each cookie's string form in private
 * SharedPreferences and reparsing them for every request.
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
        // the stored one.
        cookies.forEach { editor.putString(it.name, it.toString()) }
        editor.apply()
    }
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val all = sp.all
        val validCookies = mutableListOf<Cookie>()
        all.forEach { (_, value) ->
            if (value is String) {
                // Each stored string is parsed against the request URL, and any that parse to null
                // are skipped.
                val cookie = Cookie.parse(url, value)
                if (cookie != null) validCookies.add(cookie)
            }
        }
        return validCookies
    }
}
