/*
 * Looks up the item at each grid index and hands it to the wrapped span function, passing the
 * scope through unchanged.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * LazyGrid 的 span 适配器：将索引 -> 项目 的映射（来自 LazyGridScope）转换为
 * Compose 需要的 (LazyGridItemSpanScope, Int) -> GridItemSpan 签名。
 */
class LazyGridSpanAdapter(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
