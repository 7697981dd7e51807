/*
 * Shows the character-creation screen full screen. Once a name and hero are chosen, it starts the
 * game activity with them and closes itself. Backing out closes it without starting anything.
 */
package com.dorvaza.stardust_story

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MadokaCharacterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw under the system bars, so hiding them leaves no blank insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // With the bars hidden below, a swipe brings them back only briefly.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())

        setContent {
            MadokaCharacterCreateScreen(
                onBack = { finish() },
                onStart = { name, heroId ->
                    val intent = Intent(this, MadokaGameActivity::class.java).apply {
                        // The name and hero id travel as extras under these string keys.
                        putExtra("character_name", name)
                        putExtra("hero_id", heroId)
                    }
                    startActivity(intent)
                    finish()
                }
            )
        }
    }
}
