/*
 * Screen that only passes the title "Focus" to SimpleTitleActivity and adds no behaviour.
 */
package com.obvovo.focus

import com.obvovo.SimpleTitleActivity

class FocusActivity : SimpleTitleActivity("Focus")
