/*
 * Orders map entries by their Long values, largest value first, by swapping the comparison
 * operands.
 */
package com.obvovo.activity

internal class DescendingByValueComparator<K> : Comparator<Map.Entry<K, Long>> {
    override fun compare(a: Map.Entry<K, Long>, b: Map.Entry<K, Long>): Int {
        return b.value.compareTo(a.value)
    }
}
