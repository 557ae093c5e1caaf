package com.obvovo.earn

import com.obvovo.SimpleTitleActivity

/** Placeholder Activity for the Earn Session flow. */
class EarnSessionActivity : SimpleTitleActivity("Earn Session")
