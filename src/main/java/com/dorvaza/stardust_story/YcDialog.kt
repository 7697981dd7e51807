/*
 * Immutable dialog entry holding speaker, avatar and text; mine defaults to false.
 */
package com.dorvaza.stardust_story

data class YcDialog(
    val who: String,
    val avatar: String,
    val text: String,
    val mine: Boolean = false
)
