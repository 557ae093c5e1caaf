/*
 * Immutable pairing of a display label with an app package name.
 */
package com.obvovo.student

data class StudentAppOption(val label: String, val packageName: String)
