/*
 * The card of the resource the player stands next to (the resource_nearby frame): its icon and
 * name and a gather button that calls collectResource. After gathering it shows the item, then
 * counts down the respawn or stays "已采集". A new frame (key) starts the card afresh.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every piece of state below is remembered with key, so a new key resets the card, while a new
 * data object under the same key keeps the old name, icon and flags.
 */
@Composable
internal fun ResourceBubble(data: JSONObject, key: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isCollecting = remember(key) { mutableStateOf(false) }
    // Missing name or icon fields fall back to "资源" and the leaf emoji; both are handed to
    // collectResource as MutableState along with the other flags.
    val displayName = remember(key) { mutableStateOf(data.optString("name", "资源")) }
    val displayIcon = remember(key) { mutableStateOf(data.optString("icon", "🌿")) }
    val cooldownRemaining = remember(key) { mutableIntStateOf(0) }
    val isCollected = remember(key) { mutableStateOf(false) }

    // Keyed on the count itself, each run waits a second and decrements, which changes the key and
    // starts the next run; 3 ticks 3→2→1→0 in about three seconds and stops at 0. Any outside
    // change to the count cancels the pending wait and restarts from the new value.
    LaunchedEffect(cooldownRemaining.intValue) {
        if (cooldownRemaining.intValue > 0) {
            delay(1000)
            cooldownRemaining.intValue--
        }
    }

    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).background(Color(0xEE1E3A2A), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GameMapIcon(displayIcon.value, 28.dp)
        Spacer(Modifier.width(8.dp))
        Text(displayName.value, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // The button is tappable only when idle: not collecting, not collected and no cooldown
        // left.
        val enabled = !isCollecting.value && !isCollected.value && cooldownRemaining.intValue == 0
        // Branch order sets priority: collected beats the countdown, which beats collecting, so a
        // collected card with 5 seconds left still reads "已采集".
        val label = when {
            isCollected.value -> "已采集"
            cooldownRemaining.intValue > 0 -> "${cooldownRemaining.intValue}s"
            isCollecting.value -> "采集中"
            else -> "采集"
        }
        Text(
            label, color = Color.White, fontSize = 12.sp,
            modifier = Modifier.background(if (enabled) GamePink else Color(0xFF555555), RoundedCornerShape(8.dp))
                .clickable(enabled = enabled) {
                    // This is set before the launch so the next recomposition disables the button
                    // while the request runs; clearing it is left to collectResource, which
                    // receives the state.
                    isCollecting.value = true
                    // The scope comes from rememberCoroutineScope, so the gather is cancelled if
                    // the bubble leaves the composition.
                    scope.launch { collectResource(context, data, isCollecting, displayName, displayIcon, cooldownRemaining, isCollected) }
                }.padding(12.dp, 5.dp)
        )
    }
}
