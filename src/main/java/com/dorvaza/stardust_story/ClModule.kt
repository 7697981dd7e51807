/*
 * Holds one module tile of the CLANNAD home: its emoji, name and bg colour value.
 */
package com.dorvaza.stardust_story

data class ClModule(val emoji: String, val name: String, val bg: Long)
