/*
 * Title block at the top of the community screen: the screen name and a one-line greeting.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * It takes no parameters and holds no state, so it always shows the same two lines.
 */
@Composable
fun CommunityHeader() {
    // statusBarsPadding comes first so the title clears the status bar before its own 16 dp top
    // margin. The 22 dp sides match the horizontal content padding of the topic filter row.
    Column(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 22.dp, vertical = 16.dp)) {
        Text("星尘社区", color = ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.height(4.dp))
        Text("和同好们一起分享喜欢的作品吧 ✦", color = muted, fontSize = 12.sp)
    }
}
