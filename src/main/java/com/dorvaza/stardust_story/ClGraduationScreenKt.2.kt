/*
 * Checks that a photo is picked and a message is written, toasting the first gap, then runs the
 * callback in a coroutine while the uploading flag blocks repeat clicks.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the upload sheet: needs a picked photo and a non-blank message,
// and ignores clicks while an upload is already running.
private fun handleUploadClick(
    context: android.content.Context,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadUri: MutableState<Uri?>,
    uploadText: MutableState<String>,
    onDone: () -> Unit,
) {
    // A tap during a running upload returns here and does nothing.
    if (uploading.value) return
    val uri = uploadUri.value
    if (uri == null) {
        Toast.makeText(context, "先选一张照片", Toast.LENGTH_SHORT).show()
        return
    }
    if (uploadText.value.isBlank()) {
        Toast.makeText(context, "写一句毕业寄语吧", Toast.LENGTH_SHORT).show()
        return
    }
    // Set before launching, so taps arriving before the coroutine starts are already rejected.
    uploading.value = true

    scope.launch {
        try {
            onDone()
        } finally {
            // Cleared in finally, so later clicks still work even if the callback throws.
            uploading.value = false
        }
    }
}
