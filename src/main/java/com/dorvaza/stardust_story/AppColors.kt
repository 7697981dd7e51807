/*
 * The app's main palette (pink to purple on a soft lavender background), shared by most screens.
 * The capitalised family lives in its own file: ink and Ink in one file clash on the JVM.
 */
package com.dorvaza.stardust_story

import androidx.compose.ui.graphics.Color

val bgColor = Color(0xFFF8F5FF)
val ink = Color(0xFF3B3350)
val ink2 = Color(0xFF6A6180)
val muted = Color(0xFFA39BB5)
val pink = Color(0xFFF27BA8)
val pinkLight = Color(0xFFFFB3CF)
val purple = Color(0xFF9B7BF2)
val violet = Color(0xFF7C5CE0)
val violetLight = Color(0xFFE6DEFF)
