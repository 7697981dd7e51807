/*
 * Wraps a source flow of indices so that each collection goes through
 * AllPostsScrollFilterCollector, which reads listState at every emission; nothing runs until
 * collect is called.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class AllPostsScrollFilterFlow(private val 
                                source: kotlinx.coroutines.flow.Flow<Int?>, 
                                private val listState: LazyListState) : 
    kotlinx.coroutines.flow.Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(
                    AllPostsScrollFilterCollector(collector, listState)
                )
    }
}
