/*
 * Abstracts reading and writing one stored string; read may yield null.
 */
package com.obvovo.analytics

interface DailyDataQualityBackend {
    fun read(): String?
    fun write(value: String)
}
