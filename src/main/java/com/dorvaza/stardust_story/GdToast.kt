/*
 * Shows a short toast on the graduation wall.
 */
package com.dorvaza.stardust_story

import android.content.Context
import android.widget.Toast

fun gdToast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
