/*
 * Immutable pair of a dungeon id and a room id.
 */
package com.dorvaza.stardust_story

data class GuildDungeonMyRoom(val dungeonId: Int, val roomId: Int)
