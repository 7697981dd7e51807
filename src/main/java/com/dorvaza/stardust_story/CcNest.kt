/*
 * One CLANNAD character's nest in the nest list: the character's slug, name, emoji and how many
 * visitor messages its board holds.
 */
package com.dorvaza.stardust_story

data class CcNest(val slug: String, val name: String, val emoji: String, val messages: Int)
