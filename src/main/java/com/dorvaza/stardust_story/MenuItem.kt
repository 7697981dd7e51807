/*
 * Describes one menu row, which may be a switch with a mutable switchOn state.
 */
package com.dorvaza.stardust_story

data class MenuItem(
    val icon: String,
    val label: String,
    val subText: String? = null,
    val isSwitch: Boolean = false,
    var switchOn: Boolean = true,
    val isDanger: Boolean = false
)
