/*
 * Room record whose members list stays mutable, so Compose readers see added or removed members.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.snapshots.SnapshotStateList

data class GuildDungeonRoom(
    val id: Int,
    val leaderId: Int,
    val leaderName: String,
    val leaderIcon: String,
    val members: SnapshotStateList<GuildDungeonMember>
)
