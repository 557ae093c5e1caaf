package com.obvovo.student

/**
 * Pure codec for the audit trail.
 * Newest event first; stored as a single delimited string.
 */
object StudentAuditLog {
    /**
     * ASCII record and unit separators; sanitise replaces them in detail so splitting stays
     * unambiguous.
     */
    private const val REC = "\u001E"
    private const val FLD = "\u001F"
    const val MAX_EVENTS = 60

    fun encode(events: List<StudentAuditEvent>): String =
        events.joinToString(REC) { e ->
            listOf(e.type.name, e.atMs.toString(), sanitise(e.detail)).joinToString(FLD)
        }

    fun decode(raw: String): List<StudentAuditEvent> {
        if (raw.isEmpty()) return emptyList()
        return raw.split(REC).mapNotNull { rec ->
            val f = rec.split(FLD)
            // Malformed records, unknown types or non-numeric times are dropped individually
            // instead of failing the whole decode.
            if (f.size < 2) return@mapNotNull null
            val type = StudentAuditType.fromNameOrNull(f[0]) ?: return@mapNotNull null
            val at = f[1].toLongOrNull() ?: return@mapNotNull null
            StudentAuditEvent(type, at, f.getOrElse(2) { "" })
        }
    }

    /** Prepend, cap length. Newest first. */
    fun append(
        existing: List<StudentAuditEvent>,
        event: StudentAuditEvent,
        max: Int = MAX_EVENTS,
    ): List<StudentAuditEvent> = (listOf(event) + existing).take(max)

    /**
     * True when [type] was already the most recent entry within [dedupeMs].
     */
    fun isDuplicate(
        existing: List<StudentAuditEvent>,
        type: StudentAuditType,
        atMs: Long,
        dedupeMs: Long,
    ): Boolean {
        val last = existing.firstOrNull() ?: return false
        if (last.type != type) return false
        // A negative delta never counts as a duplicate; the bound is inclusive, e.g. last at 0,
        // now 5000, dedupeMs 5000 is a duplicate.
        val delta = atMs - last.atMs
        return delta in 0..dedupeMs
    }

    private fun sanitise(text: String): String =
        text.replace(REC, " ").replace(FLD, " ").take(120)
}
