package com.obvovo.earn

import com.obvovo.SimpleRecoveredActivity

/** Placeholder Activity for the Earn Session flow. */
class EarnSessionActivity : SimpleRecoveredActivity("Earn Session")
