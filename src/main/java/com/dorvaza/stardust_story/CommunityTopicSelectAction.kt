/*
 * When invoked, writes its fixed topic into the shared selected-topic state.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class CommunityTopicSelectAction(
    private val topic: String,
    private val selectedTopic: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        selectedTopic.value = topic
    }
}
