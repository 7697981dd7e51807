/*
 * Submits one craft of a recipe to the forge queue through lifeApiPost, always with count 1. On
 * success it increments both the queue tick and the recipe tick, so observers of either state can
 * react.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

internal suspend fun craftLifeRecipe(
    context: Context,
    recipe: LifeRecipeData,
    queueTick: MutableIntState,
    recipeSilentTick: MutableIntState
) {
    val data = mapOf("recipe_id" to recipe.id.toString(), "count" to "1")
    val res = lifeApiPost(context, "forge_item", data)
    if (res?.optBoolean("success") == true) {
        // res is non-null here because the success check compared against true.
        Toast.makeText(context, res.optString("message", "已加入队列"), Toast.LENGTH_SHORT).show()
        queueTick.intValue += 1
        recipeSilentTick.intValue += 1
    } else {
        val msg = res?.optString("message", "提交失败") ?: "网络错误"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
