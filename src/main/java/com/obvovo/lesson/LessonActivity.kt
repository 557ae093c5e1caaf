package com.obvovo.lesson

import com.obvovo.SimpleRecoveredActivity

/**
 * Adds no members; passes the string "Lesson" to SimpleRecoveredActivity.
 */
class LessonActivity : SimpleRecoveredActivity("Lesson")
