/*
 * Function object that gives every tag item a null content type.
 */
package com.dorvaza.stardust_story

internal object TagDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
