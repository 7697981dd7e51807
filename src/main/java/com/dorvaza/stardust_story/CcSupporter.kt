/*
 * A supporter of a character's nest; data-class equality compares id, name and avatarUrl
 * together.
 */
package com.dorvaza.stardust_story

data class CcSupporter(val id: Int, val name: String, val avatarUrl: String)
