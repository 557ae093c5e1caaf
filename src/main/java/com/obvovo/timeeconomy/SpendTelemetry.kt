/*
 * Exposes recordEntertainmentSpend, which takes a package name and a count of seconds.
 */
package com.obvovo.timeeconomy

class SpendTelemetry {
    fun recordEntertainmentSpend(packageName: String, seconds: Long) {
    }
}
