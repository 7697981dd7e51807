/*
 * Writes one captured work into the shared detailWork state when invoked, serving as a no-argument
 * callback.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class OpenDetailAction(
    private val work: DjWork,
    private val detailWork: MutableState<DjWork?>,
) : () -> Unit {
    @Suppress("unused")
    override operator fun invoke() {
        detailWork.value = work
    }
}
