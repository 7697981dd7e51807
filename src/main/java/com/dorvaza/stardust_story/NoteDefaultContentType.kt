/*
 * Function object that gives every note item a null content type.
 */
package com.dorvaza.stardust_story

internal object NoteDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
