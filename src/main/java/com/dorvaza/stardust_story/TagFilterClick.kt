/*
 * Selects a tag as the stage-notes filter; the notes list reloads from page 1 on the change.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class TagFilterClick(private val tag: SnTag, private val filter: MutableState<String>) : () -> Unit {
    override fun invoke() {
        filter.value = tag.key
    }
}
