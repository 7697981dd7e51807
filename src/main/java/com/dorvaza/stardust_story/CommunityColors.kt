/*
 * The palettes of the corners that dress differently from the main one: CLANNAD dango (Cd) and
 * memories (Cm), the Madoka game shop, game hall and character creation, and the Yumemi home.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

// 团子：粉紫渐变的选中色，文字沿用 CLANNAD 的暖墨色
val CdPink = Color(0xFFFF6FA5)
val CdPurple = Color(0xFFA78BFA)
val CdInk = Color(0xFF4A3D3A)
val CdInk2 = Color(0xFF8A7A72)
val CdMuted = Color(0xFFB8A8A0)

// 回忆：同舞台笔记配色
val CmPink = Color(0xFFD8737A)
val CmInk = Color(0xFF4A3D3A)
val CmMuted = Color(0xFFB8A8A0)

// 游戏商店（深色底）
val GamePink = Color(0xFFFF8FAB)
val GamePinkDark = Color(0xFFE0507C)
val GameGold = Color(0xFFFFD166)

// 游戏大厅
val MadokaHallWhite = Color(0xFFFFFFFF)
val MadokaHallRedDark = Color(0xFFD6456E)

// 角色创建（深色底）
val MadokaCreatePink = Color(0xFFFF8FB8)
val MadokaCreateTextWhite = Color(0xFFFFFFFF)

// 梦美社区
val YumemiInk = Color(0xFF2E3558)
val YumemiMuted = Color(0xFF8C93B0)
