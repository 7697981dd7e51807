/*
 * Shows one option in a selection list: bold and pink when it equals the selected value, otherwise
 * medium weight in the secondary ink.
 */
package com.dorvaza.stardust_story

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun CdSelectBoxItemText(
    option: String,
    selected: String,
) {
    Text(text = option, fontSize = 12.5.sp, color = if (option == selected) CdPink else CdInk2, fontWeight = if (option == selected) FontWeight.Bold else FontWeight.Medium)
}
