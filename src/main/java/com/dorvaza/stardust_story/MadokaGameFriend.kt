/*
 * Pairs a friend's name with whether that friend is online.
 */
package com.dorvaza.stardust_story

private data class MadokaGameFriend(val name: String, val online: Boolean)
