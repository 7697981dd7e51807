/*
 * The community transfer card of the "me" tab: loads the transfer status (purification, transfer
 * item, cooldowns), lists the communities to pick from, lets the user switch to the transfer item
 * when one is owned, and submits the change through submitCommunityChange. A refusal or a network
 * failure is shown under the list; success goes to onSuccess with the new community.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MeScreenCommunityContent(
    context: Context,
    scope: CoroutineScope,
    currentCommunity: String,
    communityNames: Map<String, String>,
    onDismiss: () -> Unit,
    onSuccess: (newComm: String) -> Unit
) {
    val isLoadingStatus = remember { mutableStateOf(true) }
    val purification = remember { mutableFloatStateOf(0f) }
    val transferItemId = remember { mutableIntStateOf(0) }
    val transferItemName = remember { mutableStateOf("") }
    val normalCooldown = remember { mutableIntStateOf(0) }
    val itemCooldown = remember { mutableIntStateOf(0) }
    val useItemMode = remember { mutableStateOf(false) }
    val selectedComm = remember { mutableStateOf(currentCommunity) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showResultMsg = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        loadTransferStatus(context, isLoadingStatus, purification, transferItemId, transferItemName, normalCooldown, itemCooldown, useItemMode)
    }

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("🌌 更换社区", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (isLoadingStatus.value) {
            Text("加载中...", color = muted, fontSize = 13.sp)
        } else {
            Text("当前净化度 ${purification.floatValue.toInt()}，普通传送需净化度满 100" +
                (if (normalCooldown.intValue > 0) "，冷却还剩 ${normalCooldown.intValue} 天" else ""),
                color = ink2, fontSize = 12.sp, lineHeight = 17.sp)
            // 有传送道具时可改用道具传送（道具冷却更短）
            if (transferItemId.intValue > 0) {
                Row(Modifier.fillMaxWidth().clickable { useItemMode.value = !useItemMode.value }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(useItemMode.value, { useItemMode.value = it }, colors = CheckboxDefaults.colors(checkedColor = purple))
                    Text("使用「${transferItemName.value}」" + (if (itemCooldown.intValue > 0) "（冷却还剩 ${itemCooldown.intValue} 天）" else ""),
                        color = ink2, fontSize = 13.sp)
                }
            }
        }
        for ((id, name) in communityNames) {
            Text(name + if (id == currentCommunity) "（当前）" else "",
                color = if (selectedComm.value == id) Color.White else ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(if (selectedComm.value == id) purple else violetLight)
                    .clickable { selectedComm.value = id }.padding(horizontal = 16.dp, vertical = 10.dp))
        }
        if (showResultMsg.value.isNotEmpty()) Text(showResultMsg.value, color = Color.Red, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CancelButton("取消", !isSubmitting.value, onDismiss)
            ConfirmButton("确认传送", isSubmitting.value) {
                isSubmitting.value = true
                showResultMsg.value = ""
                scope.launch { submitCommunityChange(context, useItemMode, transferItemId, selectedComm, isSubmitting, onSuccess, showResultMsg) }
            }
        }
    }
}
