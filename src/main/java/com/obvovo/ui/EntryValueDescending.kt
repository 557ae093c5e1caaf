package com.obvovo.ui

/** Orders map entries by their Long value, largest first. */
internal class EntryValueDescending<K> : Comparator<Map.Entry<K, Long>> {
    /**
     * Comparing b before a reverses natural order; equal values return 0, so a stable sort keeps
     * their order.
     */
    override fun compare(a: Map.Entry<K, Long>, b: Map.Entry<K, Long>): Int =
        compareValues(b.value, a.value)
}
