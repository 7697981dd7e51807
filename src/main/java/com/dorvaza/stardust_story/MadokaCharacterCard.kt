/*
 * Character card of the Madoka character grid: the character's face (avatar image or emoji on its
 * two-colour gradient), name and title, and its heat. A tap goes to the caller.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Makes a full-width white card for one grid cell. It passes 0.96f as the first argument to
 * bouncyClickable, where MadokaCharTab relies on that call's defaults.
 */
@Composable
fun MadokaCharacterCard(character: MadokaCharacter, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
            .bouncyClickable(0.96f, onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ifEmpty swaps in the emoji only when avatar is exactly the empty string; a blank avatar
        // of spaces is passed on as is. c1 and c2 are ARGB Long values from the server, turned
        // into Colors for the gradient behind the face.
        SmartAvatar(
            character.avatar.ifEmpty { character.emoji }, Modifier.size(52.dp).clip(CircleShape),
            Brush.linearGradient(listOf(Color(character.c1), Color(character.c2))), 24
        )
        Text(character.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
        Text(character.title, color = muted, fontSize = 10.sp)
        // heat is a Double, and toInt truncates toward zero, so a heat of 12.9 shows as "🔥 12".
        Text("🔥 ${character.heat.toInt()}", color = pink, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
