package com.obvovo.lesson

import com.obvovo.SimpleTitleActivity

/**
 * Adds no members; passes the string "Lesson" to SimpleTitleActivity.
 */
class LessonActivity : SimpleTitleActivity("Lesson")
