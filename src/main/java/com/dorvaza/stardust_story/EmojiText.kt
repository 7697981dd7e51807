/*
 * Text in which every "[key]" found in emojiMap (key to image URL) is drawn as an inline emoji
 * image; unknown tags stay as typed.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import coil.compose.AsyncImage

/**
 * Splits content into plain runs and inline image slots. The split is cached on content, emojiMap
 * and fontSize. color and lineHeight are applied only when drawing, so changing them does not
 * rebuild it.
 */
@Composable
fun EmojiText(content: String, emojiMap: Map<String, String>, fontSize: TextUnit, color: Color, lineHeight: TextUnit) {
    val result = remember(content, emojiMap, fontSize) {
        val inline = mutableMapOf<String, InlineTextContent>()
        val text = buildAnnotatedString {
            var last = 0
            // Matches brackets holding one or more characters with no bracket inside, so
            // "[[smile]]" matches only the inner "[smile]".
            Regex("\\[([^\\[\\]]+)]").findAll(content).forEach { m ->
                val url = emojiMap[m.groupValues[1]] ?: return@forEach
                append(content.substring(last, m.range.first))
                // The whole tag, brackets included, is both the inline id and the alternate text,
                // so repeats of one tag share a single InlineTextContent.
                appendInlineContent(m.value, m.value)
                inline.getOrPut(m.value) {
                    // Example: at 14 sp each emoji box is 19.6 sp square.
                    InlineTextContent(Placeholder(fontSize * 1.4f, fontSize * 1.4f, PlaceholderVerticalAlign.TextCenter)) {
                        AsyncImage(model = url, contentDescription = m.value, modifier = Modifier.fillMaxSize())
                    }
                }
                last = m.range.last + 1
            }
            // Copies everything after the last known tag, including any unknown tags there.
            append(content.substring(last))
        }
        EmojiTextResult(text, inline)
    }
    Text(result.text, color = color, fontSize = fontSize, lineHeight = lineHeight, inlineContent = result.inlineContent)
}
