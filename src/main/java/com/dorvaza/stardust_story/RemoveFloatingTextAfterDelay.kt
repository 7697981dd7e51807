/*
 * Waits a delay set by the crit flag, then removes the given text from the observed list so the UI
 * stops drawing it.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

/**
 * 移除飘字协程
 */
internal suspend fun removeFloatingTextAfterDelay(
    isCrit: Boolean,
    floatingTexts: SnapshotStateList<FloatingText>,
    ft: FloatingText
) {
    // Crit texts stay 1200 ms, normal ones 1000 ms.
    val duration = if (isCrit) 1200L else 1000L
    delay(duration)
    floatingTexts.remove(ft)
}
