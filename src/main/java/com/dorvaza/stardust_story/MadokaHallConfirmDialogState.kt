/*
 * Immutable confirm-dialog state pairing a title and text with an onOk callback.
 */
package com.dorvaza.stardust_story

data class MadokaHallConfirmDialogState(
    val title: String, val text: String, val danger: Boolean = false, val onOk: () -> Unit
)
