/*
 * In-game toast: sets the message and its type (success, error, info), cancels the previous
 * toast's timer and launches a new one that empties the message after two and a half seconds.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun showGameToast(
    scope: CoroutineScope,
    toastMessage: MutableState<in String>,
    toastType: MutableState<String>,
    toastJob: MutableState<Job?>,
    message: String,
    type: String
) {
    toastMessage.value = message
    toastType.value = type
    toastJob.value?.cancel()
    toastJob.value = scope.launch {
        delay(2500)
        toastMessage.value = ""
    }
}
