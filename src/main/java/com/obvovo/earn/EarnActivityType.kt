package com.obvovo.earn

/** Supported Earn activities. */
enum class EarnActivityType {
    /**
     * Constant names also serve as default task ids and as the relation string in session
     * metadata.
     */
    LESSON,
    READING,
    FOCUS,
}
