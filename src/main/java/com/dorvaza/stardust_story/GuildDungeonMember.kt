/*
 * Immutable record pairing a user id with a nickname and icon.
 */
package com.dorvaza.stardust_story

data class GuildDungeonMember(val userId: Int, val nickname: String, val icon: String)
