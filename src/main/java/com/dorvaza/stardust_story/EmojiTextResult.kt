/*
 * Bundles annotated text with the InlineTextContent map that fills its inline placeholders.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.text.InlineTextContent

data class EmojiTextResult(
    val text: androidx.compose.ui.text.AnnotatedString,
    val inlineContent: Map<String, InlineTextContent>
)
