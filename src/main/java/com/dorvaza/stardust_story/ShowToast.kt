/*
 * Character-creation toast: puts the message into the screen's toast text and clears it two
 * seconds later, unless another message has replaced it by then.
 */
package com.dorvaza.stardust_story

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

fun showToast(toastText: MutableState<String>, message: String) {
    toastText.value = message
    Handler(Looper.getMainLooper()).postDelayed({ if (toastText.value == message) toastText.value = "" }, 2000)
}
