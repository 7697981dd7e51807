/*
 * The doujin my-works sheet: the works the user published (madoka_doujin_my_works), each with its
 * type, chapters, likes and reads; a tapped work closes the sheet and opens the work's detail.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Keeps two pieces of local state. works stays null until loadDjWorks fills it, so null means
 * still loading and an empty list means nothing was published. shown gates the whole body and is
 * handed, with onDismiss, to closeDjMyWorksSheet. Both the dismiss gesture and a row tap launch
 * that same close call in the remembered scope, so both leave the sheet the same way.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DjMyWorksSheet(detailWork: MutableState<DjWork?>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shown = remember { mutableStateOf(true) }
    val works = remember { mutableStateOf<List<DjWork>?>(null) }
    // Keyed on Unit, the request runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadDjWorks(context, mapOf("action" to "madoka_doujin_my_works"), works) }
    ModalBottomSheet(onDismissRequest = { scope.launch { closeDjMyWorksSheet(shown, onDismiss) } },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        val list = works.value
        // While shown is false the sheet draws nothing inside.
        if (shown.value) LazyColumn(Modifier.padding(horizontal = 20.dp), contentPadding = PaddingValues(bottom = 30.dp)) {
            item { Text("我的作品", color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 8.dp)) }
            // The hint needs a finished load that returned no works; while list is null, neither
            // the hint nor any row appears.
            if (list != null && list.isEmpty()) item { Text("还没有发布过作品，去发布第一篇吧", color = muted, fontSize = 13.sp) }
            // orEmpty() gives zero rows while loading, so the list!! below is reached only when
            // list is non-null.
            items(list.orEmpty().size) { i ->
                val w = list!![i]
                Row(
                    Modifier.fillMaxWidth().bouncyClickable {
                        // The chosen work is stored in detailWork before the close is launched, so
                        // it is already set when closing starts.
                        detailWork.value = w
                        scope.launch { closeDjMyWorksSheet(shown, onDismiss) }
                    }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DjCover(w, Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)), 20)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(w.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Example: a novel with 3 chapters, 10 likes and 200 views reads "小说 · 3 章
                        // · ❤ 10 · 200 阅读". Any type other than "novel" is labelled 画作 and shows
                        // no chapter count.
                        Text("${if (w.type == "novel") "小说 · ${w.chapters} 章" else "画作"} · ❤ ${w.likes} · ${w.views} 阅读", color = muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
