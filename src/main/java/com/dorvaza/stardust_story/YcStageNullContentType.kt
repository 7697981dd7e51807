/*
 * A content-type function that returns null for every item.
 */
package com.dorvaza.stardust_story

/** 列表项 content type：无 */
internal object YcStageNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
