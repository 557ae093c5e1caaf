/*
 * Delegates straight to scanStudyMedia and returns its Result unchanged.
 */
package com.obvovo.ui

import android.content.Context

internal fun scannedStudyMedia(context: Context, selected: String): Result<List<StudyMedia>> =
    scanStudyMedia(context, selected)
