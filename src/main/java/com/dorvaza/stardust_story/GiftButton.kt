/*
 * Draws the confirm-gift button, which is tinted and clickable only once a friend is selected. A
 * click launches a coroutine that sends the selected item's id and the friend id to the server and
 * toasts the reply, or a network error. On success it closes the gift dialog, clears the selected
 * item and reloads the bag through the shared state holders.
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
import androidx.compose.ui.Alignment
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

@Composable
internal fun GiftButton(
    scope: CoroutineScope,
    context: Context,
    selectedFriendId: MutableState<Int?>,
    selectedItem: MutableState<JSONObject?>,
    showGiftDialog: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>
) {
    val buttonShape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .clip(buttonShape)
            .background(
                if (selectedFriendId.value != null)
                    Brush.linearGradient(listOf(pinkLight, purple))
                else
                    SolidColor(Color.Gray)
            )
            .clickable(enabled = selectedFriendId.value != null) {
                scope.launch {
                    // Needs an item to be selected when the click fires; optInt gives 0 if the
                    // item has no id field.
                    val itemId = selectedItem.value!!.optInt("id")
                    // The enabled condition means a friend was selected when the click was
                    // accepted.
                    val friendId = selectedFriendId.value!!
                    try {
                        val result = ApiClient.giftItem(context, itemId, friendId)
                        val json = JSONObject(result)
                        Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show()

                        // On failure the dialog stays open and both the item and friend selections
                        // remain.
                        if (json.optBoolean("success")) {
                            showGiftDialog.value = false
                            selectedItem.value = null
                            loadBagData(scope, context, isLoading, items)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed request or a reply that is not JSON, as in submitGift
                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // White bold label drawn over the gradient or gray background.
        Text(
            "确认赠送",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
