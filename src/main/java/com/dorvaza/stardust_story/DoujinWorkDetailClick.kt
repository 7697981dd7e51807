/*
 * A no-argument callback that, when invoked, puts its captured work into the shared detail state.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

internal class DoujinWorkDetailClick(
    private val work: DjWork,
    private val detailWork: MutableState<DjWork?>
) : () -> Unit {
    override fun invoke() {
        detailWork.value = work
    }
}
