/*
 * Draws one radio-style row of the server list: a highlighted background when selected, a radio
 * mark, the flag, a title over a secondary line, and an optional test button. The whole row is one
 * selectable element, so a tap anywhere on it calls onClick, while the test button handles its own
 * taps.
 */
package com.ralvibex.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One choice in the server list; the test control shows only when onTest is given.
 */
@Composable
fun ServerChoiceRow(
    title: String,
    secondary: String,
    flag: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    onTest: (() -> Unit)? = null
) {
    // The background comes before the padding, so the highlight fills the padded area; selectable
    // gives the row the selected state that tests read with assertIsSelected.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .selectable(selected = isSelected, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick gives the radio button no click handling of its own, so taps go to the
        // row.
        RadioButton(selected = isSelected, onClick = null)
        Text(flag, modifier = Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.titleLarge)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(secondary, style = MaterialTheme.typography.bodySmall)
        }
        if (onTest != null) {
            TextButton(onClick = onTest) { Text("Тест") }
        }
    }
}
