/*
 * Builds a callback that copies a player's id, name and avatar into three shared Compose states,
 * so whatever reads them shows that player.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectPlayerCard(
    private val cardUserId: MutableIntState,
    private val cardUserNick: MutableState<String>,
    private val cardUserAvatar: MutableState<String>
) : (YcPlayer) -> Unit {
    override fun invoke(p: YcPlayer) {
        cardUserId.intValue = p.id
        cardUserNick.value = p.name
        cardUserAvatar.value = p.avatar
    }
}
