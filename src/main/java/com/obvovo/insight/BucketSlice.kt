package com.obvovo.insight

import com.obvovo.timeeconomy.WalletEntryType

/**
 * Equality includes entryId, so matching slices from different entries stay
 * distinct.
 */
internal data class BucketSlice(
    val entryId: String,
    val bucket: TimeOfDayBucket,
    val type: WalletEntryType,
    val amountSeconds: Long
)
