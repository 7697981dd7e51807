/*
 * A graduation photo screen in Jetpack Compose that loads photo posts page by page from the
 * backend and shows them with a count card and derived colors. loadPhotos posts the list action
 * through ApiClient, turns each JSON item into a GdPhoto, and either replaces or extends the
 * shared photo list. It also updates the loading, has-more and page state objects that
 * ClGraduationScreen remembers and passes in. On back, the screen closes an open photo first, then
 * an open dialog, and only then calls onDismiss.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A single photo post; loadPhotos never sets user_id, seat_number or best_wishes, so those keep
 * their null defaults for fetched items.
 */
data class GdPhoto(
    val id: Int,
    val user_id: String? = null,
    val seat_number: String? = null,
    val image_url: String,
    val message: String,
    val author: String = "",
    val avatar: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val created_at: String = "",
    val is_liked: Boolean = false,
    val best_wishes: String? = null
)

private val GDBg = Color(0xFF0D0B1E)
private val GDProgress = Color(0xFFF0C27F)
private val GDBarrage = Color(0xFFFF6B8A)

// ========== API ==========

// Loads one page of photos; a reset load replaces the list and ignores the loading/has-more guard.
private suspend fun loadPhotos(
    context: Context,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    photos: MutableState<List<GdPhoto>>,
    pageState: MutableIntState,
    page: Int,
    reset: Boolean
) {
    if (!reset && (loading.value || !hasMore.value)) return
    loading.value = true
    try {
        // Only the page number varies between calls; the action name is fixed.
        val response = ApiClient.post(context, mapOf("action" to "cl_graduation_list", "page" to page.toString()))
        val json = JSONObject(response)
        // A failed response shows a long toast with the server message, falling back to a generic
        // text when no message is given; the state is then left untouched apart from clearing
        // loading.
        if (!json.optBoolean("success")) {
            Toast.makeText(context, "接口返回：" + json.optString("message", "未知错误"), Toast.LENGTH_LONG).show()
        }
        if (json.optBoolean("success")) {
            // getJSONObject throws if data is missing, which lands in the catch and leaves the
            // list unchanged.
            val data = json.getJSONObject("data")
            val items = data.optJSONArray("data")
            val list = mutableListOf<GdPhoto>()
            if (items != null) {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val images = item.optJSONArray("images")
                    val imageUrl = run {
                        // Only the first image URL is kept; with no images array, or an empty one,
                        // image_url is an empty string.
                        if (images != null && images.length() > 0) images.optString(0, "") else ""
                    }
                    list.add(
                        GdPhoto(
                            id = item.optInt("id"),
                            image_url = imageUrl,
                            message = item.optString("message"),
                            author = item.optString("author", "旅人"),
                            avatar = item.optString("avatar", ""),
                            likes = item.optInt("likes"),
                            comments = item.optInt("comments"),
                            created_at = item.optString("time"),
                            is_liked = item.optBoolean("is_liked")
                        )
                    )
                }
            }
            // Reset replaces the list; otherwise the page is appended, so 10 loaded plus 10 new
            // gives 20, in server order.
            photos.value = if (reset) list else photos.value + list
            // A missing has_more flag counts as false, which stops further non-reset loads.
            hasMore.value = data.optBoolean("has_more", false)
            // The page is recorded only after a successful response, so a failed load keeps the
            // previous page number.
            pageState.intValue = page
        }
    } catch (e: Exception) {
    } finally {
        // Clearing loading here runs on success, on a failed response and on a thrown exception,
        // so the guard in the first line can't stay stuck.
        loading.value = false
    }
}

// ========== UI ==========

@Composable
private fun SectionHeader(text: String) {
    Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GDProgress, letterSpacing = 1.sp, modifier = Modifier.padding(bottom = 2.dp))
}

private fun wishColor(wish: String): Color = rememberColor(wish)

/**
 * Maps a string to a hue through its hashCode, so equal strings get equal colors. For a hash of
 * -725, rem gives -5, adding 360 gives 355 and the final modulo keeps 355. For a hash of 1000, rem
 * gives 280, adding 360 gives 640 and the modulo brings it back to 280.
 */
private fun rememberColor(key: String): Color {
    // Stable colors based on hash of the string
    val h = key.hashCode()
    val hue = ((h.rem(360)).toFloat() + 360f) % 360f
    return Color.hsl(hue, 0.7f, 0.55f)
}

@Composable
private fun CountdownCard(photoCount: Int) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.04f)),
        modifier = Modifier.fillMaxWidth().border(1.dp, GDProgress.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
    ) {
        Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("距离毕业典礼", fontSize = 12.sp, color = Color.White.copy(alpha = 0.5f))
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${photoCount}", fontSize = 48.sp, fontWeight = FontWeight.Black, color = GDProgress)
                Text(" 张", fontSize = 16.sp, fontWeight = FontWeight.Light, color = Color.White.copy(alpha = 0.5f), modifier = Modifier.padding(start = 4.dp))
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The bar is all or nothing: any photo at all fills it to 1, and zero photos leave it
            // empty.
            val pct = if (photoCount > 0) 1f else 0f
            LinearProgressIndicator(
                progress = { pct },
                color = GDProgress,
                trackColor = Color.White.copy(alpha = 0.06f),
                modifier = Modifier.fillMaxWidth().height(3.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("毕业留影", fontSize = 11.sp, color = Color.White.copy(alpha = 0.3f))
                Text("毕业典礼", fontSize = 11.sp, color = Color.White.copy(alpha = 0.3f))
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0D0B1E, heightDp = 900)
@Composable
fun ClGraduationScreenPreview() {
    ClGraduationScreen(onDismiss = {})
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClGraduationScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var selectedPhoto by remember { mutableStateOf<GdPhoto?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf(listOf<GdPhoto>()) }
    // Loading starts true, so at first only a reset load gets past the guard in loadPhotos.
    val loading = remember { mutableStateOf(true) }
    // The page starts at 1 and is overwritten by each successful load.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }

    // Back closes the innermost open layer. With a photo selected, it only clears the photo, even
    // if the dialog is also open.
    fun onBack() {
        when {
            selectedPhoto != null -> selectedPhoto = null
            showDialog -> showDialog = false
            else -> onDismiss()
        }
    }

    // Closes the dialog, then reloads from page 1 in reset mode, which bypasses the loading and
    // has-more guard.
    fun resetAndReload() {
        showDialog = false
        scope.launch { loadPhotos(context, loading, hasMore, photos, page, 1, true) }
    }

    // Routes the system back gesture through onBack instead of leaving the screen at once.
    BackHandler(onBack = ::onBack)

    
}
