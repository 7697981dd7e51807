/*
 * Hands the selected community value to onSuccess, read at call time.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

fun notifySuccessAfterCheck(onSuccess: (String) -> Unit, selectedComm: MutableState<String>) = onSuccess(selectedComm.value)
