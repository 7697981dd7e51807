/*
 * A flow collector that loads the next page of messages for cpId each time a value arrives, and
 * ignores the value itself. The five states are shared with loadMessages, which reads and updates
 * them.
 */
package com.dorvaza.stardust_story

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class CpStarDetailMsgCollector<T>(
    private val hasMoreMsg: MutableState<Boolean>,
    private val isLoadingMsg: MutableState<Boolean>,
    private val msgPage: MutableState<Int>,
    private val context: Context,
    private val cpId: Int,
    private val messages: MutableState<List<CpMessage>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // No load starts when no more messages remain or when one is already running, so repeated
        // emissions don't overlap.
        if (hasMoreMsg.value && !isLoadingMsg.value) {
            // Requests the page after msgPage, for example page 3 when msgPage holds 2.
            loadMessages(
                context,
                cpId,
                isLoadingMsg,
                hasMoreMsg,
                messages,
                msgPage,
                msgPage.value + 1,
                false
            )
        }
    }
}
