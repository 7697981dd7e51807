/*
 * Zero-argument callback that sets selectedChar to its captured character, so the state is
 * non-null after the first call.
 */
package com.dorvaza.stardust_story

import androidx.compose.runtime.MutableState

private class SelectCharacterAction(
    private val c: MadokaCharacter,
    private val selectedChar: MutableState<MadokaCharacter?>,
) : Function0<Unit> {
    override operator fun invoke() {
        selectedChar.value = c
    }
}
