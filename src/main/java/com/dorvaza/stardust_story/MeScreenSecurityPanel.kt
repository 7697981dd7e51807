/*
 * Draws a white rounded card titled for account security, with one tappable row per entry built
 * from a list of icon, label and action triples. The panel keeps no state of its own. It only
 * writes the MutableState flags it is given, so the caller recomposes and shows whichever view was
 * switched on. The delete-account row is picked out for red styling by comparing its label text.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * MeScreen 的账号安全页面（包级别函数）。
 * 显示"修改密码"、"修改邮箱"、"注销账号"入口。
 * 各状态由 MeScreen 持有，点击入口时关闭本页面并打开对应页面。
 */
@Composable
fun MeScreenSecurityPanel(
    ink: Color,
    showSecurityPanel: MutableState<Boolean>,
    showChangePwd: MutableState<Boolean>,
    showChangeEmail: MutableState<Boolean>,
    showDeleteAccount: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🛡️ 账号与安全", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))

        // Every action clears showSecurityPanel before setting its own target flag, so one tap
        // hides this panel and raises exactly one follow-up view.
        val items: List<Triple<String, String, () -> Unit>> = listOf(
            Triple("🔒", "修改密码") {
                showSecurityPanel.value = false; showChangePwd.value = true
            },
            Triple("✉️", "修改邮箱") {
                showSecurityPanel.value = false; showChangeEmail.value = true
            },
            Triple("⚠️", "注销账号") {
                showSecurityPanel.value = false; showDeleteAccount.value = true
            }
        )

        for ((icon, label, action) in items) {
            // Both the background here and the text colour below depend on an exact match with the
            // label "注销账号". Changing that label in the list without updating both comparisons
            // would drop the red warning style.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(if (label == "注销账号") Color(0xFFFFEAEA) else Color(0xFFF9F7FE))
                .clickable { action() }.padding(16.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(icon, fontSize = 18.sp)
                Spacer(Modifier.width(12.dp))
                Text(label,
                    color = if (label == "注销账号") Color(0xFFE26B6B) else ink,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // This spacer follows every row, including the last, so the card ends with 12dp of
            // extra space below the final entry.
            Spacer(Modifier.height(12.dp))
        }
    }
}
