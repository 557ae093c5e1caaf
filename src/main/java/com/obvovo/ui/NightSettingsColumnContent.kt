/*
 * Renders the night protection controls inside a column: a toggle, start and end time fields, and
 * a save button. All values live in caller-owned MutableState objects. The checkbox writes to the
 * store at once, while the time fields change only nightStart and nightEnd. Those times, together
 * with the selected app list, reach the store only when the save button builds a new
 * NightProtection.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.data.ProductionWalletStore
import com.obvovo.timeeconomy.NightProtection

/**
 * Called with the column's scope as content(columnScope), like TimeWindowSettingsColumn; the scope
 * argument goes unused.
 */
internal class NightSettingsColumnContent(private val store: ProductionWalletStore, private val night: MutableState<NightProtection>, private val nightStart: MutableState<String>, private val nightEnd: MutableState<String>, private val selected: MutableState<List<String>>) {
    /**
     * Reads and writes only the injected states, so any change to them, here or elsewhere,
     * recomposes this content.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the checkbox to the row's end.
            Text("夜间保护", style = MyTimeText.cardTitle, modifier = Modifier.weight(1f))
            // Copying the current value keeps its apps and times, so typed but unsaved times are
            // not stored by toggling.
            Checkbox(checked = night.value.enabled, onCheckedChange = { night.value = night.value.copy(enabled = it); store.saveNightProtection(night.value) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Nothing is parsed or validated here; on save the typed string goes into
            // NightProtection unchanged.
            OutlinedTextField(value = nightStart.value, onValueChange = { nightStart.value = it }, modifier = Modifier.weight(1f), label = { Text("开始时间") }, singleLine = true)
            // Same as the start field: the edit stays in nightEnd until the save button runs.
            OutlinedTextField(value = nightEnd.value, onValueChange = { nightEnd.value = it }, modifier = Modifier.weight(1f), label = { Text("结束时间") }, singleLine = true)
        }
        // Saves the time window together with the currently selected apps
        GoldenPillButton("保存夜间保护", { night.value = NightProtection(night.value.enabled, selected.value.toSet(), nightStart.value, nightEnd.value); store.saveNightProtection(night.value) }, modifier = Modifier.fillMaxWidth())
    }
}
