/*
 * A callable that, when invoked, records its cp as the item awaiting deletion in pendingDelete.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

class CpMyListSheetPendingDelete(
    private val cp: CpDoubleStar,
    private val pendingDelete: MutableState<CpDoubleStar?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = cp
    }
}
