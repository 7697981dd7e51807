/*
 * Holds four list item bodies that capture no state: the favorite-updates section, the welcome
 * header and two 24 dp spacers, each typed for a lazy list item scope.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free item contents used by the community home screen list.
internal object YumemiHomeItems {
    /**
     * Declared as var, so reassigning it changes every list item that reads it.
     */
    internal var favoriteUpdates: @Composable LazyItemScope.() -> Unit = {
        FavoriteUpdatesSection()
    }

    internal var welcomeHeader: @Composable LazyItemScope.() -> Unit = {
        WelcomeHeader()
    }

    /**
     * Same as spacerAfterFavorites but a separate value, so changing one spacer's height leaves the other
     * alone.
     */
    internal var spacerAfterWelcome: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal var spacerAfterFavorites: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
