/*
 * Voice note with an id, trimmed text and creation time in epoch milliseconds.
 */
package com.obvovo.data

data class VoiceRecord(
    val id: String,
    val text: String,
    val createdAt: Long,
)
