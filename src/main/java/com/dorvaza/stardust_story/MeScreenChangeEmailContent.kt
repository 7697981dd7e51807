/*
 * Renders a white rounded card for entering a new email and sending it through
 * ApiClient.changeEmail. The caller owns all state as MutableState: email holds the input,
 * errorMsg the line under the field, isSubmitting the in-flight flag, and showChangeEmail whether
 * the card stays open. Confirm rejects a blank address, then sets isSubmitting and launches a
 * coroutine in the caller's scope running submitEmailChange.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MeScreenChangeEmailContent(
    email: MutableState<String>,
    errorMsg: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    isSubmitting: MutableState<Boolean>,
    showChangeEmail: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .padding(24.dp)
    ) {
        Text(
            text = "修改绑定邮箱",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = ink
        )
        Spacer(modifier = Modifier.height(16.dp))
        CustomInputField(
            "输入新的邮箱地址",
            email.value,
            { email.value = it }
        )
        // A null errorMsg hides the error line, but an empty string still renders a blank one.
        if (errorMsg.value != null) {
            Text(
                text = errorMsg.value!!,
                color = Color.Red,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        Spacer(modifier = Modifier.height(20.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel only hides the card and sends no request; it receives the negation of
            // isSubmitting, so its state flips while a request runs.
            CancelButton("取消", !isSubmitting.value, onClick = { showChangeEmail.value = false })
            // The third argument reflects the submitting state of the request
            ConfirmButton("确认修改", isSubmitting.value, onClick = {
                if (email.value.isBlank()) {
                    // An empty or whitespace-only address sets the error and returns before any
                    // request, so isSubmitting stays false.
                    errorMsg.value = "邮箱不能为空"
                    return@ConfirmButton
                }
                isSubmitting.value = true
                scope.launch { submitEmailChange(context, email, showChangeEmail, errorMsg, isSubmitting) }
            })
        }
    }
}
