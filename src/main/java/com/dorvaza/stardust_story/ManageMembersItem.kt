/*
 * Draws one row of a guild member list inside a lazy list, reading the member's id, nickname, role
 * and avatar from its JSON object. The row shows the avatar, the name and a role label. When the
 * viewer is the owner and the row's member is not, it adds a "···" button that opens a dropdown
 * filled by ManageMemberMenuItems. That menu gets the member's uid and role, the shared scope, context
 * and guildId, the refresh callback, and the row's own expanded state, so the menu can close
 * itself.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ManageMembersItem(private val members: List<JSONObject>, private val myRole: String, private val scope: CoroutineScope, private val context: Context, private val guildId: Int, private val onRefreshData: () -> Unit) {
    /**
     * Declared as an operator extension on LazyItemScope, so a lazy list item can call it with
     * just an index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within members, or the lookup throws.
        val m = members[index]
        // The opt getters never throw on a missing key: optInt falls back to 0 and optString to an
        // empty string.
        val uid = m.optInt("id")
        val name = m.optString("nickname")
        val role = m.optString("role")
        val avatar = m.optString("avatar")

        Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SmartAvatar(avatar, Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)), fontSize = 18)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(text = name, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Any role other than "owner" or "admin", including an empty one, is labelled as a
                // plain member.
                val roleText = if (role == "owner") "社长" else if (role == "admin") "管理员" else "成员"
                val roleColor = if (role == "owner") Pink else Muted
                Text(text = roleText, color = roleColor, fontSize = 11.sp)
            }

            // Only the owner can manage other non-owner members
            if (myRole == "owner" && role != "owner") {
                // The state is remembered per row and passed whole, not just as the delegated var,
                // so ManageMemberMenuItems can also set it to false.
                val expandedState = remember { mutableStateOf(false) }
                var expanded by expandedState
                Box {
                    Text(text = "···", modifier = Modifier.clickable { expanded = true }.padding(8.dp), color = Muted, fontSize = 20.sp)
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        ManageMemberMenuItems(role, scope, context, guildId, uid, onRefreshData, expandedState)
                    }
                }
            }
        }
    }
}
