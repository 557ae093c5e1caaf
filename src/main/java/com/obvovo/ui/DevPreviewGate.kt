/*
 * Supplies the preview notice only for debug builds, otherwise null.
 */
package com.obvovo.ui

object DevPreviewGate {
    const val NOTE: String = "开发者预览 · 时长已缩短"

    fun note(isDebugBuild: Boolean): String? = if (isDebugBuild) NOTE else null
}
