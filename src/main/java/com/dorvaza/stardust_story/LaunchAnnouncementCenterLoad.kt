/*
 * Reads the selected tab from Compose state and passes it, with the scope, loading flag, context
 * and announcement list state, to loadAnnouncements.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun launchAnnouncementCenterLoad(
    currentTabState: MutableState<String>,
    scope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    context: Context,
    announcementsState: MutableState<List<JSONObject>>,
) {
    // The tab is read once here, so a tab change after this call does not alter the string already
    // passed on.
    val currentTab = currentTabState.value
    loadAnnouncements(
        scope = scope,
        isLoadingState = isLoadingState,
        context = context,
        announcementsState = announcementsState,
        currentTab = currentTab,
    )
}
