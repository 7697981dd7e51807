/*
 * Starts the battle only when tryEnterDungeon returns true. It calls onClose first, then sends the
 * start message over the socket.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

suspend fun madokaGameStartDungeonBattle(context: Context, d: MadokaGameGuildDungeon, onClose: () -> Unit) {
    if (tryEnterDungeon(context, d.id)) {
        Toast.makeText(context, "⚔️ 挑战开始!", Toast.LENGTH_SHORT).show()
        onClose()
        GameWebSocketManager.sendStartDungeonBattle(d.id)
    }
}
