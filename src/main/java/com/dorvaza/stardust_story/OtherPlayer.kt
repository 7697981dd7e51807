/*
 * Holds another player's map coordinates plus nickname, icon and sprite strings.
 */
package com.dorvaza.stardust_story

data class OtherPlayer(
    val userId: String, val x: Int, val y: Int, 
    val nickname: String, val icon: String, val sprite: String
)
