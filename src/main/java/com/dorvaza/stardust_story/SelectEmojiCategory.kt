/*
 * Writes a fixed category index into the shared selection state each time it is invoked.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableIntState

/**
 * 选择表情分类。
 */
internal class SelectEmojiCategory(
    private val index: Int,
    private val selectedEmojiCat: MutableIntState,
) : () -> Unit {

    override fun invoke() {
            selectedEmojiCat.intValue = index
    }
}
