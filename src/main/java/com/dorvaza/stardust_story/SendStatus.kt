/*
 * The three states of sending a hall chat message (MadokaHallChatMessage.status).
 */
package com.dorvaza.stardust_story

enum class SendStatus { SENDING, SUCCESS, FAILED }
