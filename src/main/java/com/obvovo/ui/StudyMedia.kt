package com.obvovo.ui

/** One study-eligible item the kid can play. */
internal data class StudyMedia(
    val id: String,
    val title: String,
    val folder: String,
    val uri: String,           // content uri to play/probe
    val mimeType: String,
    val durationMs: Long = 0L,
    val isVideo: Boolean = false,
)
