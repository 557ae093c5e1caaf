/*
 * Drives the student mode route as a small state machine over two store flows and a few local
 * flags. Nothing is drawn until the ownership and entertainment flows have both emitted. While
 * student mode is off, the page string switches between the intro and PIN setup. While it is on,
 * the page string switches between the dashboard, the rules page and the app picker, and protected
 * actions are parked in gated until the parent gate authorizes them. The dashboard is built on the
 * IO dispatcher from protection health, removal protection and today's activity facts. That build
 * also writes health-change audit entries, which recordHealthChange keeps from repeating.
 */
package com.obvovo.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.obvovo.activity.ActivityProjection
import com.obvovo.protection.ProtectionHealthReader
import com.obvovo.removal.DeviceAdminCapabilityProvider
import com.obvovo.removal.RemovalProtectionController
import com.obvovo.removal.RemovalProtectionStoreProvider
import com.obvovo.removal.readRemovalExternalFacts
import com.obvovo.student.ActivityActorResolver
import com.obvovo.student.EndChildUseConfirmDialog
import com.obvovo.student.ParentAuthorizationGate
import com.obvovo.student.StudentAuditScreen
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentPickerScreen
import com.obvovo.student.StudentEntertainmentRulesScreen
import com.obvovo.student.StudentEntertainmentState
import com.obvovo.student.StudentEntertainmentStore
import com.obvovo.student.StudentEntertainmentStoreProvider
import com.obvovo.student.StudentHealth
import com.obvovo.student.StudentHealthStatus
import com.obvovo.student.StudentIntroScreen
import com.obvovo.student.StudentManageScreen
import com.obvovo.student.StudentOwnershipState
import com.obvovo.student.StudentOwnershipStoreProvider
import com.obvovo.student.StudentParentSummary
import com.obvovo.student.StudentParentSummaryProjection
import com.obvovo.student.StudentPinSetupScreen
import com.obvovo.student.StudentProfileStoreProvider
import com.obvovo.student.StudentProtectionAuditStore
import com.obvovo.student.StudentProtectionAuditStoreProvider
import com.obvovo.student.StudentRewardPolicy
import com.obvovo.student.StudentTempAllowDialog
import com.obvovo.student.StudentTodayProjection
import com.obvovo.student.StudentTodayView
import com.obvovo.student.StudentUsageStoreProvider
import com.obvovo.student.isAccessibilityOff
import com.obvovo.student.resolveStudentHealth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "student" route: intro and PIN setup while student mode is off, the parent's management
 * pages while it is on. Rules, temporary allowance, strong protection and exit pass the parent PIN
 * gate first; each failed PIN is audited.
 */
@Composable
fun StudentModeRoute(navigate: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext
    val scope = rememberCoroutineScope()
    val ownershipStore = remember { StudentOwnershipStoreProvider.get(app) }
    val entertainmentStore = remember { StudentEntertainmentStoreProvider.get(app) }
    val audit = remember { StudentProtectionAuditStoreProvider.get(app) }
    // Both start as null, which the route treats as not loaded yet.
    val ownership by ownershipStore.state.collectAsState(null)
    val entertainment by entertainmentStore.state.collectAsState(null)
    // "" is the intro or the dashboard; "pin", "rules" and "apps" are the pages above it.
    var page by remember { mutableStateOf("") }
    // Holds the action waiting for the parent PIN; any non-null value shows the gate over the
    // current page.
    var gated by remember { mutableStateOf<(() -> Unit)?>(null) }
    var tempAllow by remember { mutableStateOf(false) }
    var exit by remember { mutableStateOf(false) }
    // Rebuilt whenever either state changes. The previous dashboard stays in place until the new
    // build finishes, and turning student mode off does not clear it.
    val dashboard by produceState<StudentDashboard?>(null, ownership, entertainment) {
        val own = ownership ?: return@produceState
        val ent = entertainment ?: return@produceState
        if (own.enabled) value = withContext(Dispatchers.IO) { loadStudentDashboard(app, own, ent, entertainmentStore, audit) }
    }
    // Only active on a sub-page. "apps" steps back to "rules", and any other page goes to the
    // root, where system back passes on to the outer handler.
    BackHandler(enabled = page.isNotEmpty()) { page = if (page == "apps") "rules" else "" }

    // Returns without drawing anything until both flows have emitted a state.
    val own = ownership ?: return
    val ent = entertainment ?: return
    if (!own.enabled) {
        if (page == "pin") {
            // The page resets only after setupStudent has finished, inside the coroutine, so the
            // intro does not flash before ownership changes.
            StudentPinSetupScreen(
                onSetup = { pin -> scope.launch { setupStudent(ownershipStore, pin, audit); page = "" } },
                onBack = { page = "" },
            )
        } else {
            StudentIntroScreen(onStart = { page = "pin" }, onBack = onBack)
        }
        return
    }
    // With student mode on, any page other than "rules" or "apps", including a leftover "pin",
    // shows the dashboard. Nothing is drawn there until the first dashboard build completes.
    when (page) {
        "rules" -> StudentEntertainmentRulesScreen(
            state = ent,
            entertainmentAppCount = ent.entertainmentPackages.size,
            onChooseApps = { page = "apps" },
            onSave = { mode, seconds ->
                scope.launch { ConfigureEntertainmentMode(entertainmentStore, mode, seconds, audit)(); page = "" }
            },
            onSaveRewardCap = { seconds -> scope.launch { SetRewardCap(entertainmentStore, seconds, audit)() } },
            onBack = { page = "" },
        )
        "apps" -> StudentEntertainmentPickerScreen(
            selected = ent.entertainmentPackages,
            onSave = { picked -> scope.launch { SaveEntertainmentPackages(entertainmentStore, picked, audit)(); page = "rules" } },
            onBack = { page = "rules" },
        )
        else -> dashboard?.let { d ->
            StudentManageScreen(
                summary = d.summary,
                today = d.today,
                earnedBonusSeconds = d.earnedBonusSeconds,
                entertainmentState = ent,
                entertainmentAppCount = ent.entertainmentPackages.size,
                onOpenRules = { gated = { page = "rules" } },
                onTempAllow = { gated = { tempAllow = true } },
                onOpenSafety = { gated = { navigate("student_safety") } },
                onOpenRecords = { navigate("student_audit") },
                onExitRequest = { gated = { exit = true } },
            )
        }
    }
    // Authorization clears gated before running the action, so an action that sets state is not
    // followed by a second gate. Each denial is passed with its lockedMs and remaining values to
    // the audit.
    gated?.let { action ->
        ParentAuthorizationGate(
            store = ownershipStore,
            onAuthorized = {
                gated = null
                action()
            },
            onDismiss = { gated = null },
            onDenied = { lockedMs, remaining -> scope.launch { recordParentAuthFailed(audit, lockedMs, remaining) } },
        )
    }
    // The dialog closes before the grant is launched, so it does not wait for the store write.
    if (tempAllow) {
        StudentTempAllowDialog(
            onGrant = { seconds ->
                tempAllow = false
                scope.launch { grantTempAllowWithAudit(entertainmentStore, seconds, audit) }
            },
            onDismiss = { tempAllow = false },
        )
    }
    // Confirming closes the dialog, then disables student mode and audits it in the background.
    if (exit) {
        EndChildUseConfirmDialog(
            onConfirm = {
                exit = false
                scope.launch { disableStudent(ownershipStore, audit) }
            },
            onDismiss = { exit = false },
        )
    }
}

/** The "student_audit" route: the protection log, newest first. */
@Composable
fun StudentAuditRoute(onBack: () -> Unit) {
    val context = LocalContext.current
    val audit = remember { StudentProtectionAuditStoreProvider.get(context) }
    // Shows an empty list until the audit store emits.
    val events by audit.events.collectAsState(emptyList())
    StudentAuditScreen(events, onBack)
}

/**
 * The three values StudentManageScreen needs from one dashboard build.
 */
private class StudentDashboard(
    val summary: StudentParentSummary,
    val today: StudentTodayView,
    val earnedBonusSeconds: Long,
)

/**
 * Called on the IO dispatcher from the dashboard producer. Every call may add an audit entry
 * through recordHealthChange.
 */
private suspend fun loadStudentDashboard(
    context: Context,
    own: StudentOwnershipState,
    ent: StudentEntertainmentState,
    entertainmentStore: StudentEntertainmentStore,
    audit: StudentProtectionAuditStore,
): StudentDashboard {
    val health = resolveStudentHealth(own.enabled, ent.configured, ProtectionHealthReader.read(context))
    recordHealthChange(audit, health)
    val removalStore = RemovalProtectionStoreProvider.get(context)
    /**
     * Combines the external removal facts read now with the stored removal snapshot.
     */
    val removal = RemovalProtectionController(removalStore, DeviceAdminCapabilityProvider(context), audit)
        .snapshot(readRemovalExternalFacts(context), removalStore.snapshot())
    /**
     * The resolved actor's scope selects whose activity facts are read for today.
     */
    val actor = ActivityActorResolver.resolve(own, StudentProfileStoreProvider.get(context).activeProfileId())
    val facts = ActivityProjection.todayFactsFor(context, actor.scope)
    // The parent's saved reward cap (ent.rewardCapSeconds) limits the bonus.
    val bonus = StudentRewardPolicy.earnedBonusToday(facts, ent)
    /**
     * Start and end of the day in milliseconds, used to bound the today projection.
     */
    val (start, end) = StudentRewardPolicy.dayBounds()
    val today = StudentTodayProjection.project(
        configured = ent.configured,
        limitSeconds = entertainmentStore.effectiveLimitSeconds(ent),
        tempAllowSeconds = ent.tempAllowSeconds,
        earnedBonusSeconds = bonus,
        consumedEntertainmentSeconds = StudentUsageStoreProvider.get(context).snapshotToday(),
        facts = facts,
        dayStartMs = start,
        dayEndMs = end,
    )
    /**
     * The parent summary puts student health, configuration and removal protection state into one
     * view.
     */
    val summary = StudentParentSummaryProjection.summarize(health, ent.configured, removal.strictEnabled, removal.health)
    return StudentDashboard(summary, today, bonus)
}

/**
 * Only these types count as health entries when looking for the previous one; other audit entries
 * are skipped.
 */
private val healthAuditTypes = setOf(
    StudentAuditType.ACCESSIBILITY_OFF,
    StudentAuditType.HEALTH_ATTENTION,
    StudentAuditType.PROTECTION_RECOVERED,
)

/**
 * Audits a change of the student health against the last health entry in the log: accessibility
 * off, other attention, or recovered (recovered only after an attention entry).
 */
private suspend fun recordHealthChange(audit: StudentProtectionAuditStore, health: StudentHealth) {
    // Any other health status returns here without reading or writing the log.
    val now = when {
        isAccessibilityOff(health) -> StudentAuditType.ACCESSIBILITY_OFF
        health.status == StudentHealthStatus.ATTENTION -> StudentAuditType.HEALTH_ATTENTION
        health.status == StudentHealthStatus.HEALTHY -> StudentAuditType.PROTECTION_RECOVERED
        else -> return
    }
    // The first matching entry in snapshot order is taken as the previous health entry.
    val last = audit.snapshot().firstOrNull { it.type in healthAuditTypes }?.type
    // Writes only on a change, and never a recovery with no prior health entry. With last
    // ACCESSIBILITY_OFF and HEALTHY now, recovered is recorded. With no last entry and HEALTHY
    // now, nothing is written. With the same type again, nothing is written.
    if (now != last && (last != null || now != StudentAuditType.PROTECTION_RECOVERED)) audit.record(now, health.detail)
}
