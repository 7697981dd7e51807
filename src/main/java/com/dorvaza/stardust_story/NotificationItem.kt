/*
 * Holds one notification record; sourceType may be null, and senderId defaults to 0.
 */
package com.dorvaza.stardust_story

data class NotificationItem(
    val id: Int,
    val type: String,
    val title: String,
    val content: String,
    val postId: Int,
    val commentId: Int,
    val sourceType: String?,
    val time: String,
    val isRead: Boolean,
    val senderId: Int = 0
)
