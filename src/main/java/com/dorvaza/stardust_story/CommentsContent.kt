/*
 * The "my comments" card of the "me" tab: my comments with where they were made, the first page
 * through CommentsInitialLoad and the next ones through CommentsScrollWatcher, each row drawn by
 * CommentsItemContent and a CommentsLoadingFooter below. A tap reports the commented item's id and
 * source type to onJump.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// 评论所在处的图标与名称
private val commentTypes = mapOf("posts" to ("📝" to "动态"), "stage_notes" to ("🎭" to "舞台笔记"), "clannad_memory" to ("🌸" to "回忆"))

/**
 * All state lives here and is passed as holders to the initial loader, the scroll watcher, the row
 * content and the footer, which all read and write the same objects.
 */
@Composable
fun CommentsContent(context: Context, onJump: (itemId: Int, sourceType: String) -> Unit) {
    val scope = rememberCoroutineScope()
    // isLoading starts true so the empty message stays hidden until the first page has come back.
    val isLoading = remember { mutableStateOf(true) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val comments = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val listState = rememberLazyListState()

    // Keyed on Unit, so the first page loads once when the card enters composition, and
    // recompositions do not start it again.
    LaunchedEffect(Unit) { CommentsInitialLoad(scope, isLoading, hasMore, context, page, comments).start() }
    // listState stays the same object across recompositions, so the watcher starts once; the
    // effect is cancelled when the card leaves composition.
    LaunchedEffect(listState) { CommentsScrollWatcher(listState, hasMore, isLoading, scope, context, page, comments).watch() }

    // heightIn(max = 560.dp) caps the card; once the rows need more than that, the LazyColumn
    // scrolls inside the card.
    Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("💬 我的评论", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The message needs both a finished load and an empty list, so it does not flash while the
        // first page is still loading.
        if (!isLoading.value && comments.value.isEmpty()) Text("还没有发表过评论~", color = muted, fontSize = 13.sp)
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are given only their index; CommentsItemContent reads that entry from
            // comments.value and turns a tap into onJump.
            items(comments.value.size) { index -> with(CommentsItemContent(commentTypes, onJump, comments)) { Content(index) } }
            // The footer is always the last item, even when the list is empty;
            // CommentsLoadingFooter decides what it shows from isLoading, hasMore and the list.
            item { with(CommentsLoadingFooter(isLoading, hasMore, comments)) { Content() } }
        }
    }
}
