/*
 * Immutable search-result record for a book; coverPath is the only field that may be null.
 */
package com.dorvaza.stardust_story

data class SearchBook(
    val id: Int, val title: String, val authorName: String,
    val type: String, val category: String, val coverEmoji: String,
    val coverGradient: String, val coverPath: String?,
    val description: String, val avgRating: Float, val status: String
)
