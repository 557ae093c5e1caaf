/*
 * Adapts wallet entries to Kotlin's Grouping so that calls such as eachCount or fold group them by
 * label.
 */
package com.obvovo.ui

import android.content.Context
import com.obvovo.timeeconomy.WalletEntry
import kotlin.collections.Grouping

/** 按 [entryLabel] 归类钱包流水。 */
internal class WalletEntryGrouping(
    private val source: Iterable<WalletEntry>,
    private val context: Context,
) : Grouping<WalletEntry, String> {

    /**
     * Each grouping operation starts a fresh pass over source.
     */
    override fun sourceIterator(): Iterator<WalletEntry> = source.iterator()

    override fun keyOf(element: WalletEntry): String = entryLabel(context, element)
}
