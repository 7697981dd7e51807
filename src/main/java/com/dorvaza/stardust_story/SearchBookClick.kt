/*
 * Click callback object that passes the captured book's id to onBookClick.
 */
package com.dorvaza.stardust_story

internal class SearchBookClick(
    private val onBookClick: (Int) -> Unit,
    private val book: SearchBook,
) : () -> Unit {
    override fun invoke() = onBookClick(book.id)
}
