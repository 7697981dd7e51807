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
    internal var lambda_1: @Composable LazyItemScope.() -> Unit = {
        FavoriteUpdatesSection()
    }

    internal var lambda_2: @Composable LazyItemScope.() -> Unit = {
        WelcomeHeader()
    }

    /**
     * Same as lambda_4 but a separate value, so changing one spacer's height leaves the other
     * alone.
     */
    internal var lambda_3: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    internal var lambda_4: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
