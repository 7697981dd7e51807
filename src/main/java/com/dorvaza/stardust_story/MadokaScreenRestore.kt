/*
 * Undoes full-screen setup when a Compose DisposableEffect is disposed. It restores the saved
 * screen orientation and, if there is a window, makes the decor fit system windows again and shows
 * the system bars.
 */
package com.dorvaza.stardust_story

import android.app.Activity
import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class MadokaScreenRestore(
    private val activity: Activity?,
    private val originalOrientation: Int,
    private val window: Window?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = originalOrientation
        // The orientation is restored even when window is null.
        window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.systemBars())
    }
}
