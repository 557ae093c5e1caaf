/*
 * Ends a study player session: on dispose it saves the player's position, the known duration and
 * the record's effective, settled and earned seconds, then releases the player.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class LocalStudyPlayerDisposable(
    private val context: Context,
    private val media: StudyMedia,
    private val player: ExoPlayer,
    private val durationMs: MutableState<Long>,
    private val record: MutableState<StudyRecord>
) : DisposableEffectResult {
    /**
     * Progress is saved before release because player.currentPosition is read from the live
     * player. A released player can't be reused, so this runs last for that player.
     */
    override fun dispose() {
        saveStudyProgress(
            context = context,
            id = media.id,
            positionMs = player.currentPosition,
            durationMs = durationMs.value,
            effectiveSeconds = record.value.effectiveSeconds,
            settledEffectiveSeconds = record.value.settledEffectiveSeconds,
            earnedSeconds = record.value.earnedSeconds
        )
        player.release()
    }
}
