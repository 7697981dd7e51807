/*
 * Renders the portal card as a lazy-list item and turns each tap into a background auth check,
 * started on the given scope and handed the shared isCheckingAuth and showGameHall states.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.MadokaMysticPortalItem(
    scope: CoroutineScope,
    context: Context,
    isCheckingAuth: MutableState<Boolean>,
    showGameHall: MutableState<Boolean>
) {
    MysticPortalCard(
        onClick = {
            // Ignore taps while an auth check is already running
            if (isCheckingAuth.value) return@MysticPortalCard
            isCheckingAuth.value = true
            scope.launch {
                // The flag is set before launching, so taps before the coroutine starts are
                // already ignored; nothing here clears it, leaving that to checkMadokaAuth.
                checkMadokaAuth(context, showGameHall, isCheckingAuth)
            }
        }
    )
}
