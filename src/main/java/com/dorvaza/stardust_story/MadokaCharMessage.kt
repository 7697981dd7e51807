/*
 * Holds one user message as an immutable value, compared field by field through the data-class
 * equals.
 */
package com.dorvaza.stardust_story

data class MadokaCharMessage(
    val user: String,
    val avatar: String,
    val c1: Long,
    val c2: Long,
    val text: String,
    val time: String,
    val avatarUrl: String = ""
)
