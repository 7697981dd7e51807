package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * @param detailWork 引用外部作用域中的 detailWork 属性
 */
internal fun DjFeaturedGridItem(
    items: List<DjWork>,
    detailWork: MutableState<DjWork?>
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val work = items[index]
    // 点击卡片时把当前作品设为详情作品
    val onClick: () -> Unit = remember(work) { { detailWork.value = work } }
    DjFeaturedCard(work, onClick)
}
