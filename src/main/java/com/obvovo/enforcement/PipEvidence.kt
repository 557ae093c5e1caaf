/*
 * Holds an optional package name and a picture-in-picture flag, defaulting to null and false.
 */
package com.obvovo.enforcement

data class PipEvidence(
    val packageName: String? = null,
    val isPictureInPicture: Boolean = false
)
