/*
 * Renders the body of a profile-editing dialog as a Compose card with an avatar tile that opens an
 * image picker, a single-line nickname field, a multi-line signature field, and Cancel and Save
 * buttons. Every editable value lives in a MutableState supplied by the caller, so typing writes
 * straight into the caller's state and triggers recomposition of this content. A picked image
 * reaches this content only through the shared selectedImageUri state after the launcher returns.
 * Save checks the nickname, sets isSaving to true, then calls onSuccess in a coroutine on the
 * given scope. While isSaving is true, both buttons are disabled and Save turns grey.
 */
package com.dorvaza.stardust_story

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every constructor value is a reference shared with the caller, so a
 * new instance built on each recomposition still reads and writes the same state objects.
 */
internal class EditProfileDialogContent(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedImageUri: MutableState<Uri?>,
    private val avatarEmoji: MutableState<String>,
    private val currentAvatar: String,
    private val nickname: MutableState<String>,
    private val signature: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val context: android.content.Context,
    private val scope: CoroutineScope,
    private val onSuccess: (String, String, String) -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val selectedImageFile: MutableState<File?>
) {
    /**
     * Declared as an operator so a caller can render the content as instance(), like calling a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        // Modifier order matters here: the outer 20dp padding leaves a margin, the shadow is drawn
        // before the clip so it falls outside the rounded card, and the last 22dp padding insets
        // the content inside the white background.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .shadow(elevation = 20.dp, shape = RoundedCornerShape(24.dp), spotColor = Color.Black.copy(alpha = 0.3f))
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            androidx.compose.material3.Text("编辑资料", color = ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(20.dp))
            
            // 头像选择区域
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color(0xFFF5F2FB))
                    .bouncyClickable { imagePicker.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // A picked image URI takes precedence over the emoji avatar, so once the picker
                // returns a URI the emoji is hidden even if avatarEmoji is set.
                if (selectedImageUri.value != null) {
                    coil.compose.AsyncImage(
                        model = selectedImageUri.value,
                        contentDescription = "新头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                } else {
                    // An empty avatarEmoji falls back to currentAvatar for display, so with
                    // avatarEmoji "" the tile shows whatever currentAvatar holds.
                    SmartAvatar(avatarEmoji.value.ifEmpty { currentAvatar }, Modifier.fillMaxSize(), androidx.compose.ui.graphics.Brush.linearGradient(listOf(pinkLight, purple)), 36)
                }
                // 相机遮罩
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(4.dp, 4.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(androidx.compose.ui.graphics.Brush.linearGradient(listOf(pinkLight, pink))),
                    contentAlignment = Alignment.Center
                ) {
                    // The small gradient badge is aligned bottom-end and pushed 4dp outward, so it
                    // sits partly over the tile's corner.
                    androidx.compose.material3.Text("📷", fontSize = 12.sp)
                }
            }
            androidx.compose.material3.Text("点击更换头像", color = muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
            
            Spacer(Modifier.height(20.dp))
            
            // 昵称
            androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                androidx.compose.foundation.layout.Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                    androidx.compose.material3.Text("昵称", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Shows a notice that changing the nickname costs 20 purification points and
                    // needs at least 80; this class does not check or apply either number itself.
                    androidx.compose.material3.Text("⚠️ 修改昵称将扣除 20 点净化度 (需 ≥ 80)", color = Color(0xFFFF6B9D), fontSize = 10.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Each keystroke replaces nickname.value, and because the field reads the same
                // state, the displayed text always matches the caller's value.
                BasicTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it },
                    modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF5F2FB)).padding(horizontal = 16.dp),
                    textStyle = TextStyle(color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    cursorBrush = SolidColor(violet),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        // 空内容时显示占位提示
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                            // The placeholder comes before innerTextField in the Box, so the
                            // cursor draws over it; it disappears as soon as the first character
                            // is typed.
                            if (nickname.value.isEmpty()) {
                                androidx.compose.material3.Text("输入新昵称", color = muted, fontSize = 14.sp)
                            }
                            innerTextField()
                        }
                    }
                )
            }
            
            Spacer(Modifier.height(16.dp))
            
            // 个性签名
            androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                androidx.compose.material3.Text("个性签名", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // heightIn sets only a minimum of 80dp, so the signature box grows as lines are
                // added.
                BasicTextField(
                    value = signature.value,
                    onValueChange = { signature.value = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF5F2FB)).padding(14.dp),
                    textStyle = TextStyle(color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                    cursorBrush = SolidColor(violet),
                    singleLine = false,
                    decorationBox = { innerTextField ->
                        // 空内容时显示占位提示
                        Box {
                            if (signature.value.isEmpty()) {
                                androidx.compose.material3.Text("写点什么介绍一下自己吧", color = muted, fontSize = 13.sp)
                            }
                            innerTextField()
                        }
                    }
                )
            }
            
            Spacer(Modifier.height(24.dp))
            
            // 操作按钮
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel is disabled while saving, so the dialog cannot be dismissed from here
                // once a save has started.
                Box(
                    modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF5F2FB)).clickable(enabled = !isSaving.value) { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.material3.Text("取消", color = ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Box(
                    modifier = Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(14.dp))
                        .background(
                            if (isSaving.value) SolidColor(Color.Gray)
                            else androidx.compose.ui.graphics.Brush.linearGradient(listOf(pinkLight, purple))
                        )
                        .clickable(enabled = !isSaving.value) { 
                            // isBlank rejects whitespace-only input, so a nickname of three spaces
                            // shows the toast and leaves isSaving unchanged.
                            if (nickname.value.isBlank()) {
                                android.widget.Toast.makeText(context, "昵称不能为空哦", android.widget.Toast.LENGTH_SHORT).show()
                            } else {
                                // The flag is set before the coroutine starts, so the next
                                // recomposition greys and disables both buttons before onSuccess
                                // runs, which blocks a second save from repeated taps. Nothing in
                                // this class sets it back to false.
                                isSaving.value = true
                                scope.launch {
                                    // The values are read when the coroutine body runs, not at tap
                                    // time. avatarEmoji.value is passed as it stands and may be
                                    // empty, because the currentAvatar fallback is applied only to
                                    // the displayed avatar.
                                    onSuccess(nickname.value, signature.value, avatarEmoji.value)
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The label follows the same isSaving state as the background, so the text and
                    // colour change together.
                    androidx.compose.material3.Text(if (isSaving.value) "保存中..." else "保存", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
