package com.obvovo.insight

import com.obvovo.timeeconomy.WalletEntryType

/**
 * File-private; equality includes entryId, so matching slices from different entries stay
 * distinct.
 */
private data class BucketSlice(
    val entryId: String,
    val bucket: TimeOfDayBucket,
    val type: WalletEntryType,
    val amountSeconds: Long
)
