/*
 * Shows the study-folder prompt: the message from errorState, or a default message when it is
 * null, with a button that launches the picker with a null input.
 */
package com.obvovo.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LocalMediaStudyErrorContent(
    picker: ManagedActivityResultLauncher<Uri?, Uri?>,
    errorState: MutableState<String?>,
) {
    run {
        // A null error means no folder has been chosen yet, which is why the default text is used.
        Text(errorState.value ?: "还没有选择学习资料文件夹", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(8.dp))
        Text("选择一次后，MyTime 会记住这个文件夹并在每次进入时重新扫描。", style = MyTimeText.caption)
        Spacer(Modifier.height(16.dp))
        PrimaryAction("选择学习资料文件夹", { picker.launch(null) }, Modifier.fillMaxWidth())
    }
}
