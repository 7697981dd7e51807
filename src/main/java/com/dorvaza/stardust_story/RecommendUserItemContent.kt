/*
 * Draws one row of a lazy list of recommended users: it casts the item at the given index to
 * `RecommendUser` and shows it with `UserRow`. The follow callback is a `FollowUserAction` kept
 * in composition and shared with the `recommends` state of every row.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class RecommendUserItemContent(
    private val items: List<*>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val recommends: MutableState<List<RecommendUser>>
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
            // The cast throws `ClassCastException` for any entry that is not a `RecommendUser`, so
            // items must hold only those.
            val item = items[index] as RecommendUser
            // `remember` returns the stored action unless item, context or scope changed, so the
            // row keeps the same callback while they stay unchanged.
            val followAction = remember(item, context, coroutineScope) {
                FollowUserAction(
                    context, item,
                    coroutineScope,
                    recommends
                )
            }
            UserRow(item, followAction)
    }
}
