/*
 * A CP character's face on the star map: the avatar image when the character has one, else its
 * emoji at the given size.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.TextUnit
import coil.compose.AsyncImage

@Composable
fun CpAvaFace(character: CpCharacter, size: TextUnit) {
    if (character.avatar.startsWith("http")) {
        AsyncImage(character.avatar, character.name, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        Text(character.emoji, fontSize = size)
    }
}
