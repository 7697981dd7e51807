/*
 * Holds a titled, colored list of skill items for grouped display.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

private data class MadokaGameLearnSkillGroup(
    val title: String,
    val color: Color,
    val skills: List<MadokaGameLearnSkillItem>,
)
