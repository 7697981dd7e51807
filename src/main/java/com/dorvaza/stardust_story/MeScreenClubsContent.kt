/*
 * The "my clubs" card of the "me" tab: loads the clubs I belong to (loadClubs) and lists them; a
 * tap opens that club's home through onOpenGuild, and the square button opens the club square to
 * search, join or create clubs.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun MeScreenClubsContent(context: Context, onOpenSquare: () -> Unit, onOpenGuild: (Int) -> Unit) {
    val isLoading = remember { mutableStateOf(true) }
    val guilds = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    LaunchedEffect(Unit) { loadClubs(context, isLoading, guilds) }

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("🏛️ 我的社团", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (isLoading.value) Text("加载中...", color = muted, fontSize = 13.sp)
        else if (guilds.value.isEmpty()) Text("还没有加入社团，去广场看看吧~", color = muted, fontSize = 13.sp)
        for (g in guilds.value) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bgColor)
                .clickable { onOpenGuild(g.optInt("id")) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                SmartAvatar(g.optString("icon").ifEmpty { g.optString("icon_symbol") }, Modifier.size(40.dp).clip(RoundedCornerShape(14.dp)), fontSize = 20)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(g.optString("name"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("${g.optInt("members_count")} 人 · ${g.optString("description")}", color = muted, fontSize = 11.sp, maxLines = 1)
                }
                Text("›", color = muted, fontSize = 16.sp)
            }
        }
        BouncyGradientButton("社团广场", onOpenSquare, Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(14.dp))
    }
}
