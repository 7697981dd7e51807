/*
 * Renders one character card in a lazy grid and, when the card is tapped, stores that character in
 * the shared selected-character state.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MadokaGridItemContent(
    private val items: List<MadokaCharacter>,
    private val selectedChar: MutableState<MadokaCharacter?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val character = items[index]
        // The lambda is remembered per character, so recomposing with the same character reuses
        // it, while a different character at this index gets a fresh lambda that captures the new
        // character.
        val onClick = remember(character) {
            {
                selectedChar.value = character
            }
        }
        MadokaCharacterCard(
            character = character,
            onClick = onClick
        )
    }
}
