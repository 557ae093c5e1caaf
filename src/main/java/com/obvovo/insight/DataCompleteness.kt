/*
 * Three-level completeness scale; each BehaviorPattern carries exactly one of these values.
 */
package com.obvovo.insight

enum class DataCompleteness { FULL, PARTIAL, INSUFFICIENT }
