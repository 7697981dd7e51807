/*
 * Reloads the note list, then asks the server for summary stats and writes them into the given
 * Compose state holders.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadStageStats(ctx: Context, loading: MutableState<Boolean>, hasMore: MutableState<Boolean>, tagFilter: MutableState<String>, notes: MutableState<List<SnNote>>, page: MutableIntState, statTotal: MutableIntState, statToday: MutableIntState, statHot: MutableState<String>) {
    // The note reload sits outside the try, so an exception it throws still reaches the caller.
    loadNotes(ctx,loading,hasMore,tagFilter,notes,page,1,true)
    // Stats are optional: a failed request keeps the current values
    try {
        val r = ApiClient.post(ctx,mapOf("action" to "cl_stage_stats"),false)
        val json = JSONObject(r)
        if(json.optBoolean("success")){
            val d = json.getJSONObject("data")
            // Each opt call falls back to the current value, so a field missing from data leaves
            // that stat as it was. If data itself is missing, getJSONObject throws and the catch
            // swallows it.
            statTotal.intValue  = d.optInt("total",statTotal.intValue)
            statToday.intValue  = d.optInt("today",statToday.intValue)
            statHot.value  = d.optString("hot_tag",statHot.value)
        }
    }catch(_:Exception){}
}
