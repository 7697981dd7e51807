/*
 * Draws the password-confirmation panel for deleting an account and starts the deletion request.
 * All state lives in MutableState holders from the caller, so reading them here recomposes the
 * panel when the password, error or submitting flag change. A tap on the confirm box either sets
 * an error for a blank password or raises isSubmitting and launches submitDeleteAccount on
 * the given scope.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class owns none of its state; every holder is shared with the caller, which must keep it
 * across recompositions.
 */
internal class MeScreenDeleteAccountContent(
    val pwd: MutableState<String>,
    val errorMsg: MutableState<String?>,
    val scope: CoroutineScope,
    val context: Context,
    val onLogout: () -> Unit,
    val isSubmitting: MutableState<Boolean>,
    val showDeleteAccount: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("⚠️ 注销账号", color = Color(0xFFE26B6B), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text("注销后，你的所有帖子、评论、私信及物品将被永久删除且无法恢复！\n请输入密码以确认注销：", color = ink2, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(16.dp))
            // Each edit writes straight into pwd, so the confirm handler always reads the latest
            // text.
            CustomInputField("当前密码", pwd.value, { pwd.value = it }, true)
            // The message appears only while errorMsg is non-null, which is what lets the next
            // line assert it.
            if (errorMsg.value != null) {
                Text(errorMsg.value!!,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.Red, fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Cancel is disabled while a request runs and otherwise only writes false to
                // showDeleteAccount, leaving the caller to hide the panel.
                CancelButton("取消", !isSubmitting.value,
                    { showDeleteAccount.value = false })
                Box(
                    modifier = Modifier.weight(1.5f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSubmitting.value) Color.Gray else Color(0xFFE26B6B))
                        .clickable(enabled = !isSubmitting.value) {
                            // isBlank also rejects a password of only spaces, such as "   ",
                            // without starting a request.
                            if (pwd.value.isBlank()) {
                                errorMsg.value = "请输入密码"
                            } else {
                                // Setting the flag first greys out and disables both buttons once
                                // the panel recomposes, so later taps start no second request.
                                isSubmitting.value = true
                                // The coroutine body receives pwd, errorMsg and isSubmitting, so
                                // any later reset of the flag or error text comes from it.
                                scope.launch {
                                    submitDeleteAccount(context, onLogout, pwd, errorMsg, isSubmitting)
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(if (isSubmitting.value) "注销中..." else "确认注销",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
