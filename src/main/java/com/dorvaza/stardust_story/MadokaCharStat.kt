/*
 * One stat cell of a Madoka character's page: the value over its label; highlight draws the value
 * in the pink-to-purple accent.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun MadokaCharStat(value: String, label: String, modifier: Modifier, highlight: Boolean) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = if (highlight) purple else ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = muted, fontSize = 11.sp)
    }
}
