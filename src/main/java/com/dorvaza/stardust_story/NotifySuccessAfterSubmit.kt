/*
 * Passes the currently selected community string to the success callback.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

fun notifySuccessAfterSubmit(onSuccess: (String) -> Unit, selectedComm: MutableState<String>) = onSuccess(selectedComm.value)
