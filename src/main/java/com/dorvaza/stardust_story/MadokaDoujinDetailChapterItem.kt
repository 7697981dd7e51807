/*
 * Renders one card in a lazy list for the currently selected doujin chapter: its heading, a length
 * and reading-time line, the body text or a loading placeholder, any attached images, and
 * previous/next buttons. All state arrives as hoisted MutableState holders, so reading their
 * values here makes the card recompose when they change, and a button's write to currentChapter is
 * seen by every other reader. The buttons change the index first and only then launch the matching
 * load call on the supplied scope. That call receives the same holders, so the text, images and
 * loading flag it produces come back into this card.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The LazyItemScope receiver means this is called from inside a lazy list item. It fetches nothing
 * itself, and the only state it writes is currentChapter, from the two buttons.
 */
@Composable
internal fun LazyItemScope.MadokaDoujinDetailChapterItem(
    chapters: MutableState<List<DjChapter>>,
    currentChapter: MutableIntState,
    chapterContent: MutableState<String>,
    chapterLoading: MutableState<Boolean>,
    chapterImages: MutableState<List<String>>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    workId: String,
    listState: androidx.compose.foundation.lazy.LazyListState
) {
                    // The shadow is applied before the clip so it falls outside the rounded 20dp
                    // shape instead of being cut away. The heading below uses getOrNull, so an
                    // empty list or an out-of-range index shows the fallback heading instead of
                    // throwing.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(4.dp, RoundedCornerShape(20.dp), spotColor = Purple.copy(alpha = 0.06f))
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFFFFFFFF))
                            .padding(18.dp)
                    ) {
                        // 章节标题
                        Text(
                            chapters.value.getOrNull(currentChapter.intValue)?.let { "第 ${it.no} 章 · ${it.title}" } ?: "未选择章节", 
                            color = Ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold
                        )
                        Spacer(Modifier.height(6.dp))
                        // The count is the character length of chapterContent and is taken even
                        // while the loading placeholder is shown. Minutes use integer division by
                        // 350 with a floor of 1, so 1000 characters gives 2 minutes, and 200
                        // characters gives 0, which is raised to 1.
                        Text(
                            "${chapterContent.value.length} 字 · 阅读约 ${(chapterContent.value.length / 350).coerceAtLeast(1)} 分钟",
                            color = Muted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(14.dp))
                        
                        // 章节正文
                        Text(
                            if (chapterLoading.value) "加载中..." else chapterContent.value,
                            color = Ink2, fontSize = 14.sp, lineHeight = 26.sp
                        )

                        // This block appears only when there are images, so text-only chapters
                        // skip the extra 16dp gap. Each URL is loaded by Coil's AsyncImage at the
                        // full card width, with height following the image's aspect ratio.
                        if (chapterImages.value.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            chapterImages.value.forEach { imgUrl ->
                                AsyncImage(
                                    model = imgUrl,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(14.dp)),
                                    contentScale = ContentScale.FillWidth
                                )
                            }
                        }
                        
                        Spacer(Modifier.height(18.dp))
                        
                        // 上一章/下一章按钮
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // 上一章
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (currentChapter.intValue == 0) SolidColor(Color(0xFFF0EDF7)) else SolidColor(Color(0xFFF5F2FB)))
                                    .bouncyClickable(pressScale = 0.96f) {
                                         // This guard matches the greyed-out look at index 0:
                                         // tapping there does nothing, so the index never goes
                                         // negative.
                                         if (currentChapter.intValue > 0) {
                                             // The index is decremented before the launch, so
                                             // openChapter receives a holder that already
                                             // points at the target chapter.
                                             currentChapter.intValue--
                                             scope.launch { openChapter(listState, currentChapter, context, workId, chapters, chapterLoading, chapterImages, chapterContent) }
                                         }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The label is muted at the first chapter, using the same
                                // condition as the darker background above.
                                Text(
                                    "‹ 上一章", 
                                    color = if (currentChapter.intValue == 0) Muted else Ink2, 
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                                )
                            }
                            
                            // 下一章
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (currentChapter.intValue >= chapters.value.size - 1) SolidColor(Color(0xFFF0EDF7)) else Brush.linearGradient(listOf(Color(0xFFFFA7C9), Color(0xFFA78BFA))))
                                    .bouncyClickable(pressScale = 0.96f) {
                                        // With an empty chapter list, size - 1 is -1, so index 0
                                        // fails this check and the button does nothing. Otherwise
                                        // the index stops at the last chapter.
                                        if (currentChapter.intValue < chapters.value.size - 1) {
                                            // This follows the same order as the previous button:
                                            // increment first, then launch the load, so
                                            // openChapter sees the new index.
                                            currentChapter.intValue++
                                            scope.launch { openChapter(listState, currentChapter, context, workId, chapters, chapterLoading, chapterImages, chapterContent) }
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The label is white over the pink-to-purple gradient. At the last
                                // chapter it turns muted, using the same condition as the flat
                                // background.
                                Text(
                                    "下一章 ›", 
                                    color = if (currentChapter.intValue >= chapters.value.size - 1) Muted else Color.White,
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
