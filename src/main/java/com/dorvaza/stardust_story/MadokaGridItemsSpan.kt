/*
 * Adapts a per-item span function to the index-based form a lazy grid calls, looking up
 * items[index] and passing the scope through unchanged.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MadokaGridItemsSpan(
    private val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside items throws before span runs.
        return span(scope, items[index])
    }
}
