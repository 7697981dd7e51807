/*
 * Section header: a bold title with an optional tappable link (such as "换一批 ›") at the far end.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes before fillMaxWidth, so its padding or background wraps the
 * full-width row.
 */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier, actionText: String? = null, onActionClick: (() -> Unit)? = null) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // The weighted spacer takes all leftover width, pushing the link to the far end.
        Spacer(Modifier.weight(1f))
        // No link is drawn when actionText is null; with text but a null onActionClick it still
        // bounces on tap and does nothing.
        if (actionText != null) Text(
            actionText,
            color = violet,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.bouncyClickable { onActionClick?.invoke() }
        )
    }
}
