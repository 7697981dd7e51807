package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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

@Composable
fun ChangePasswordContent(
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    confirmPwd: MutableState<String>,
    errorMsg: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    isSubmitting: MutableState<Boolean>,
    showChangePwd: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("修改密码", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))
        CustomInputField(
            "当前密码",
            oldPwd.value,
            { oldPwd.value = it },
            true
        )
        Spacer(modifier = Modifier.height(12.dp))
        CustomInputField("新密码 (至少 6 位)", newPwd.value, { newPwd.value = it }, true)
        Spacer(modifier = Modifier.height(12.dp))
        CustomInputField(
            "确认新密码",
            confirmPwd.value,
            { confirmPwd.value = it },
            true
        )
        // The semicolon ends the if, so the Spacer after it is always emitted whether or not an
        // error is shown; the error is read twice within the same composition pass.
        if (errorMsg.value != null) Text(
            errorMsg.value!!,
            color = Color.Red,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp)
        ); Spacer(modifier = Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel is passed the negation of isSubmitting, so it is enabled only while no
            // submission is running.
            CancelButton(
                "取消",
                !isSubmitting.value,
                { showChangePwd.value = false },
            )
            ConfirmButton(
                "确认修改",
                isSubmitting.value,
                {
                    // Only equality is checked here, so for example "abc123" against "abc124" sets
                    // the mismatch message and nothing is submitted; a stale error is not cleared
                    // on the submitting path.
                    if (newPwd.value != confirmPwd.value) errorMsg.value = "两次输入的新密码不一致"
                    else {
                        // The flag is written before launching, so the next recomposition already
                        // disables Cancel even if the coroutine has not started yet.
                        isSubmitting.value = true
                        scope.launch {
                            submitPasswordChange(
                                context,
                                oldPwd,
                                newPwd,
                                showChangePwd,
                                errorMsg,
                                isSubmitting
                            )
                        }
                    }
                },
            )
        }
    }
}
