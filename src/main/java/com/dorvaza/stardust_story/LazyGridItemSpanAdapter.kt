/*
 * Each call fetches the item at the given index and lets the supplied span function choose its
 * GridItemSpan with the same scope.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * LazyGrid 的 span 适配器：将索引 -> 项目 的映射（来自 LazyGridScope）转换为
 * Compose 需要的 (LazyGridItemSpanScope, Int) -> GridItemSpan 签名。
 */
class LazyGridItemSpanAdapter(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
