/*
 * Immutable chat message; every instance gets a fresh random UUID string as id unless one is
 * passed.
 */
package com.dorvaza.stardust_story

import java.util.UUID

data class MadokaHallChatMessage(
    val name: String, val icon: String, val text: String, val time: String, val me: Boolean = false,
    val system: Boolean = false, val status: SendStatus = SendStatus.SUCCESS, val id: String = UUID.randomUUID().toString()
)
