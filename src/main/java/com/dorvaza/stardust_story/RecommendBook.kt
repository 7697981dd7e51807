/*
 * Holds one recommended book's card data; only coverPath may be null, and every field must be
 * passed.
 */
package com.dorvaza.stardust_story

data class RecommendBook(
    val id: Int,
    val title: String,
    val author: String,
    val type: String,
    val category: String,
    val coverEmoji: String,
    val coverGradient: String,
    val coverPath: String?,
    val summary: String,
    val rating: String
)
