/*
 * Rounded single-line text field with a placeholder, used by the account forms; the fourth argument
 * masks the input as a password.
 */
package com.dorvaza.stardust_story

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The field is controlled and holds no text of its own. The caller must write the new text from
 * onValueChange back into value, or typing shows nothing. isPassword defaults to false, so plain
 * fields pass three arguments.
 */
@Composable
fun CustomInputField(placeholder: String, value: String, onValueChange: (String) -> Unit, isPassword: Boolean = false) {
    // PasswordVisualTransformation masks only what is displayed, so onValueChange still gets the
    // plain text. singleLine keeps the input to one line. The container stays white whether or not
    // the field has focus, and only the border changes: purple with focus, violetLight without.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = muted) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = purple,
            unfocusedBorderColor = violetLight,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedTextColor = ink,
            unfocusedTextColor = ink
        )
    )
}
