package com.dorvaza.stardust_story

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 副本全状态集中管理
 * 房间数据：每个副本的房间列表（key = DungeonId）
 * 自己所在房间：myRoom
 */
class GuildDungeonState {
    /** 副本列表 */
    var dungeons: List<MadokaGameGuildDungeon> = emptyList()

    /** 每个副本的房间列表（key = DungeonId） */
    val roomsByDungeon = mutableStateMapOf<Int, SnapshotStateList<GuildDungeonRoom>>()

    /** 自己所在的房间（null 表示不在任何房间） */
    var myRoom by mutableStateOf<GuildDungeonMyRoom?>(null)
}
