/*
 * Shows a site bar and a community bar, each with a placeholder title when its announcement is
 * null; tapping a bar copies its announcement into selectedAnn, which stays unchanged when that
 * slot is empty.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.HomeScreenAnnouncementsItem(
    siteAnn: MutableState<Announcement?>,
    selectedAnn: MutableState<Announcement?>,
    commAnn: MutableState<Announcement?>
) {
    Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp)) {
        AnnouncementBar(
            title = siteAnn.value?.title ?: "暂无主站公告",
            isSite = true,
            onClick = remember { { if (siteAnn.value != null) selectedAnn.value = siteAnn.value } }
        )
        Spacer(Modifier.height(8.dp))
        // Same as the site bar, but with isSite false and the community slot.
        AnnouncementBar(
            title = commAnn.value?.title ?: "暂无社区公告",
            isSite = false,
            onClick = remember { { if (commAnn.value != null) selectedAnn.value = commAnn.value } }
        )
    }
}
