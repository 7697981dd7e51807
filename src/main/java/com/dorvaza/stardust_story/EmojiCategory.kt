/*
 * Immutable emoji group holding a key, a name and string-to-string items, and the reading of the
 * emoji list reply into such groups.
 */
package com.dorvaza.stardust_story

import org.json.JSONObject

data class EmojiCategory(
    val key: String,
    val name: String,
    val items: Map<String, String>
)

/**
 * Reads a get_emojis reply into categories. A relative image path gets the emoji host prefixed; a
 * value that is not a string throws, so the caller drops every category.
 */
fun emojiCategoriesOf(emojiStr: String): List<EmojiCategory> {
    // The expected shape is data.categories[], where each entry has key, name and an
    // items object that maps emoji keys to image URLs.
    val obj = JSONObject(emojiStr).optJSONObject("data")
    val categoriesArr = obj?.optJSONArray("categories")
    val list = mutableListOf<EmojiCategory>()
    if (categoriesArr != null) {
        for (i in 0 until categoriesArr.length()) {
            val catObj = categoriesArr.getJSONObject(i)
            val itemsObj = catObj.optJSONObject("items")
            val itemsMap = mutableMapOf<String, String>()
            if (itemsObj != null) {
                val keys = itemsObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // getString throws if a value is not a string, and the catch below
                    // then drops every category, not only this one.
                    var url = itemsObj.getString(k)
                    // 补全相对路径的图片链接
                    if (!url.startsWith("http")) {
                        url = "http://www.emoji-host.example/" + url
                    }
                    itemsMap[k] = url
                }
            }
            list.add(EmojiCategory(catObj.optString("key"), catObj.optString("name"), itemsMap))
        }
    }
    return list
}
