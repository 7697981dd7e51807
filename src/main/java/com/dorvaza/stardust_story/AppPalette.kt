/*
 * The capitalised names of the main palette (AppColors.kt), used by the guild, doujin and novel rows.
 * They live in their own file: ink and Ink in one file clash on the JVM.
 */
package com.dorvaza.stardust_story

val Ink = ink
val Ink2 = ink2
val Muted = muted
val Pink = pink
val PinkLight = pinkLight
val Purple = purple
