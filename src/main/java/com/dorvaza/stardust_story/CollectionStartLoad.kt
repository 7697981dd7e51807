/*
 * Marks loading as started, then launches a coroutine in the given scope that builds a
 * CollectionLoader over the same state holders and runs it.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

/**
 * 封装 CollectionContent 中 `LaunchedEffect` 发起加载协程的行为。
 */
internal class CollectionStartLoad(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val context: android.content.Context,
    private val collectionItems: MutableState<List<org.json.JSONObject>>,
    private val totalItemsCount: MutableIntState,
    private val achievements: MutableState<List<org.json.JSONObject>>,
    private val ownedItemsCount: MutableIntState
) {
    fun start() {
        // Set before launching, so the loading state is visible at once; CollectionLoader clears
        // it when it finishes.
        isLoading.value = true
        scope.launch {
            CollectionLoader(
                context = context,
                collectionItems = collectionItems,
                totalItemsCount = totalItemsCount,
                achievements = achievements,
                ownedItemsCount = ownedItemsCount,
                isLoading = isLoading
            ).load()
        }
    }
}
