/*
 * Dialog that shows one announcement in full: title, sender and time, and the content.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun AnnouncementDialog(ann: Announcement, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(ann.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Text("${ann.sender} · ${ann.time}", color = muted, fontSize = 11.sp)
            Text(ann.content, color = ink2, fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.verticalScroll(rememberScrollState()).weight(1f, false))
            Text("知道了", color = violet, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End).bouncyClickable(onClick = onDismiss))
        }
    }
}
