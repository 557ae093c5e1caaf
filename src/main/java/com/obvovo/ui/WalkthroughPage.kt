/*
 * Text for one walkthrough page: a short kicker, a title and body.
 */
package com.obvovo.ui

internal data class WalkthroughPage(val kicker: String, val title: String, val body: String)
