/*
 * Wraps screens in MaterialTheme with its default colors, typography and shapes.
 */
package me.pritaria.escposandroid.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme

@Composable
fun HTTP2ESCPOSTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
