/*
 * Suspending pass-through that returns loadStudyRecords for the given context.
 */
package com.obvovo.ui

import android.content.Context

internal suspend fun studyRecords(context: Context) = loadStudyRecords(context)
