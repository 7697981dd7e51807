/*
 * Reloads the dango screen data in a fixed order: the first page of posts for the current
 * character and filter, then the material groups, then the bag contents and counters.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun reloadDangoData(context: Context, loadingPosts: MutableState<Boolean>, hasMore: MutableState<Boolean>, currentChar: MutableState<String>, currentFilter: MutableState<String>, posts: MutableState<List<CdPost>>, page: MutableIntState, matGroups: MutableState<List<Pair<String, List<CdMat>>>>, selKeys: MutableState<List<String>>, bagItems: MutableState<List<CdBagItem>>, freeRemaining: MutableIntState, todayDrop: MutableIntState, bagMats: MutableState<List<Triple<String, String, Int>>>) {
    loadPosts(context, loadingPosts, hasMore, currentChar, currentFilter, posts, page, 1, true)
    loadMaterials(context, matGroups, selKeys)
    // Each call is made in turn from this suspend function, so the bag load starts only after
    // loadMaterials returns.
    loadBag(context, bagItems, freeRemaining, todayDrop, matGroups, bagMats)
}
