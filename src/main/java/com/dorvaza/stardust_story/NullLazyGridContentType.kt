/*
 * A content-type function that ignores its item and always returns null.
 */
package com.dorvaza.stardust_story

object NullLazyGridContentType : (Any?) -> Any?  {
   override operator fun invoke(item: Any?): Nothing? {
      return null
   }
}
