/*
 * Wraps a per-string key function so it can be called with an index into this list instead.
 */
package com.dorvaza.stardust_story

private fun (List<String>).novelAllListItemKey(key: (String) -> Any) = { index: Int ->
    key(
        this[index],
    )
}
