/*
 * Holds one module's emoji, name and bg value, private to this file.
 */
package com.dorvaza.stardust_story

private data class ClModule(val emoji: String, val name: String, val bg: Long)
