/*
 * Wraps a per-string content-type function so it can be called with an index into this list; an
 * out-of-range index throws.
 */
package com.dorvaza.stardust_story

private fun (List<String>).novelAllListContentType(contentType: (String) -> Any?) =
    { index: Int ->
        contentType(this[index])
    }
