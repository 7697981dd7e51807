/*
 * Compares two dotted version strings part by part as numbers ("1.10" is newer than "1.9"); a
 * missing or non-numeric part counts as 0. True when remote is newer than current.
 */
package com.dorvaza.stardust_story

fun isNewVersion(remote: String, current: String): Boolean {
    val r = remote.split(".").map { it.toIntOrNull() ?: 0 }
    val c = current.split(".").map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(r.size, c.size)) {
        val a = r.getOrElse(i) { 0 }
        val b = c.getOrElse(i) { 0 }
        if (a != b) return a > b
    }
    return false
}
