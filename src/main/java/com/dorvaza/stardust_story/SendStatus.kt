/*
 * Three send states, private to this file and so unusable from other files.
 */
package com.dorvaza.stardust_story

enum class SendStatus { SENDING, SUCCESS, FAILED }
