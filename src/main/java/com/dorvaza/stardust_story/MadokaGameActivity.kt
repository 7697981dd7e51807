/*
 * Sets up a full-screen game view. On creation it lets content draw behind the system bars and
 * hides them until the user swipes. It then hands Compose content to MadokaGameScreen, passing the
 * stored user id and a back callback that closes the activity.
 */
package com.dorvaza.stardust_story

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MadokaGameActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全面屏+沉浸式覆盖层
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Deprecated flags request the same hidden, full-screen layout; IMMERSIVE_STICKY makes
        // swiped-in bars hide again automatically.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // Allows the window to extend beyond the screen's normal bounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        setContent {
            // The game user id that loginWithToken stored; with none, the screen opens for user 1.
            val prefs = getSharedPreferences("madoka_web_session", MODE_PRIVATE)
            val userId = prefs.getInt("userId", 1)
            MadokaGameScreen(
                userId = userId,
                onBack = { finish() }
            )
        }
    }
}
