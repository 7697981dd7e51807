/*
 * Loads enhancement details for one inventory slot and raises a loading flag for the duration of
 * the request.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun madokaGameLifeSkillSelectAlchemyEquip(
    context: Context,
    invId: Int,
    alchemyDetailLoading: MutableState<Boolean>,
    alchemyDetail: MutableState<AlchemyDetail?>
) {
    alchemyDetailLoading.value = true
    val r = lifeApiGet(context, "get_enhance_info", mapOf("inventory_id" to invId.toString()))
    // A null reply leaves the previously shown detail in place. The loading flag is cleared either
    // way.
    if (r != null) alchemyDetail.value = parseAlchemyDetail(r)
    alchemyDetailLoading.value = false
}
