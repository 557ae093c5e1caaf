package com.obvovo.student

/**
 * Ends a student-mode child-use session via
 * [StudentOwnershipStore.disableStudent].
 */
suspend fun endChildUse(ownership: StudentOwnershipStore) {
    // Delegates entirely to disableStudent; nothing is audited here.
    ownership.disableStudent()
}
