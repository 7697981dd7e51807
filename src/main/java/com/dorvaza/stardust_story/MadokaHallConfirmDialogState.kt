/*
 * Immutable confirm-dialog state pairing a title and text with an onOk callback.
 */
package com.dorvaza.stardust_story

private data class MadokaHallConfirmDialogState(
    val title: String, val text: String, val danger: Boolean = false, val onOk: () -> Unit
)
