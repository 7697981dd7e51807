/*
 * Maps every item to null, so all items report one shared content type.
 */
package com.dorvaza.stardust_story

private object NovelAllListNullContentType : (Any) -> Any? {

	override fun invoke(item: Any): Any? {
		return null
	}
}
