package com.obvovo.removal

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.obvovo.protection.ProtectionHealthReader
import com.obvovo.student.OwnershipType
import com.obvovo.student.StudentOwnershipStoreProvider
import com.obvovo.student.StudentProtectionAuditStoreProvider
import com.obvovo.ui.RequestRemovalProtectionDisable
import com.obvovo.ui.cancelStrictDisable
import com.obvovo.ui.confirmStrictDisable
import com.obvovo.ui.enableStrictProtection
import com.obvovo.ui.endMaintenanceSession
import com.obvovo.ui.markDeviceAdminRequested
import com.obvovo.ui.rememberResumeTick
import com.obvovo.ui.startMaintenanceSession
import kotlinx.coroutines.launch

/** What the app knows about accessibility health and student ownership, for the removal model. */
suspend fun readRemovalExternalFacts(context: Context): RemovalExternalFacts {
    val health = ProtectionHealthReader.read(context)
    val owner = StudentOwnershipStoreProvider.get(context).snapshot()
    val parentManaged = owner.enabled && owner.ownershipType == OwnershipType.PARENT_MANAGED
    return RemovalExternalFacts(
        accessibilityEnabled = health.serviceEnabled,
        accessibilityEffective = health.isUserHealthy,
        // setupStudent is the only writer of the parent PIN, and it always sets PARENT_MANAGED.
        parentCredentialConfigured = parentManaged,
        parentManaged = parentManaged,
        selfCommitment = owner.enabled && owner.ownershipType == OwnershipType.SELF_COMMITMENT,
    )
}

/**
 * Host of the strict-protection page, reached from student management ("管理强保护"), which sits
 * behind the parent PIN gate; the maintenance window therefore starts without a second PIN.
 */
@Composable
fun StudentSafetyRoute(onBack: () -> Unit, onOpenRecords: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { RemovalProtectionStoreProvider.get(context) }
    val deviceAdmin = remember { DeviceAdminCapabilityProvider(context) }
    val audit = remember { StudentProtectionAuditStoreProvider.get(context) }
    val controller = remember { RemovalProtectionController(store, deviceAdmin, audit) }
    val removalState = store.state.collectAsState(RemovalProtectionState())
    var facts by remember { mutableStateOf(RemovalExternalFacts.NONE) }
    val showStrongCooldown = remember { mutableStateOf(false) }
    var showMaintenance by remember { mutableStateOf(false) }

    // Facts change outside the app (accessibility, device admin), so they are re-read on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            facts = readRemovalExternalFacts(context)
            controller.refreshTamperSignals(facts, store.snapshot())
        }
    }
    BackHandler(onBack = onBack)

    // The snapshot reads device admin itself, so each resume composes it again.
    val resumeTick = rememberResumeTick()
    val snapshotProvider = { controller.snapshot(facts, removalState.value) }
    StudentSafetyScreen(
        snapshot = key(resumeTick) { snapshotProvider() },
        onEnableStrict = { scope.launch { enableStrictProtection(controller) } },
        onGrantDeviceAdmin = {
            deviceAdmin.activationIntent()?.let(context::startActivity)
            scope.launch { markDeviceAdminRequested(controller) }
        },
        onOpenAccessibility = { context.startActivity(deviceAdmin.accessibilitySettingsIntent()) },
        onMaintenance = {
            scope.launch {
                startMaintenanceSession(controller, audit)
                showMaintenance = true
            }
        },
        onOpenRecords = onOpenRecords,
        onRequestDisable = {
            scope.launch {
                RequestRemovalProtectionDisable(controller, audit)()
                showStrongCooldown.value = true
            }
        },
    )
    if (showStrongCooldown.value) {
        StrongProtectionCooldownDialog(
            snapshotProvider = snapshotProvider,
            onConfirm = { scope.launch { confirmStrictDisable(controller, facts, removalState, showStrongCooldown) } },
            onCancel = {
                scope.launch {
                    cancelStrictDisable(controller)
                    showStrongCooldown.value = false
                }
            },
        )
    }
    if (showMaintenance) {
        ParentMaintenanceDialog(
            snapshotProvider = snapshotProvider,
            onOpenAppInfo = { context.startActivity(deviceAdmin.myTimeAppInfoIntent()) },
            onOpenAccessibility = { context.startActivity(deviceAdmin.accessibilitySettingsIntent()) },
            onEnd = { scope.launch { endMaintenanceSession(controller) } },
            onDismiss = { showMaintenance = false },
        )
    }
}
