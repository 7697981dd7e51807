/*
 * Zero-argument callback that stores its key into currentCat when invoked, so readers of that
 * state recompose.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

private class SetCurrentCatAction(
    private val key: String,
    private val currentCat: MutableState<String>,
) : Function0<Unit> {
    override operator fun invoke() {
        currentCat.value = key
    }
}
