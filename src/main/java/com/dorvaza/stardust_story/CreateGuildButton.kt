/*
 * Draws the confirm button of the create-guild dialog and submits the new guild when tapped. The
 * button is enabled, with a gradient, only while name and description are non-blank and no submit
 * is running. A tap launches the create_guild post in the given scope and shows the server
 * message, or a network error. On success it also hides the create dialog and calls loadGuildSquare with
 * the shared list state.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal class CreateGuildButton(
    val scope: CoroutineScope,
    val context: Context,
    val name: MutableState<String>,
    val desc: MutableState<String>,
    val isSubmitting: MutableState<Boolean>,
    val selectedIcon: MutableState<String>,
    val showCreateDialog: MutableState<Boolean>,
    val isLoading: MutableState<Boolean>,
    val query: MutableState<String>,
    val guilds: MutableState<List<JSONObject>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            modifier = Modifier.clip(
                RoundedCornerShape(12.dp)
            ).background(
                if (name.value.isNotBlank() && desc.value.isNotBlank() && !isSubmitting.value) Brush.linearGradient(listOf(pinkLight, purple)) else SolidColor(
                    Color.Gray
                )
            ).clickable(
                enabled = name.value.isNotBlank() && desc.value.isNotBlank() && !isSubmitting.value,
                onClick = {
                    isSubmitting.value = true
                    scope.launch {
                        try {
                            val res = ApiClient.post(
                                context,
                                mapOf(
                                    "action" to "create_guild",
                                    "name" to name.value,
                                    "description" to desc.value,
                                    "icon" to selectedIcon.value
                                )
                            )
                            val json = JSONObject(res)
                            Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()
                            // optBoolean yields false when the key is absent, so a reply without
                            // success leaves the dialog open.
                            if (json.optBoolean("success")) {
                                showCreateDialog.value = false
                                loadGuildSquare(scope, context, isLoading, query, guilds)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed request or a reply that is not JSON leaves the dialog open
                            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Reset on every outcome, so a failed attempt can be retried with the
                            // same input.
                            isSubmitting.value = false
                        }
                    }
                }
            ).padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(
                if (isSubmitting.value) "创建中..." else "确认创建",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        }
    }
}
