package com.obvovo.service

import com.obvovo.foreground.TransientSystemPackagePolicy

// Prefer the event's package when runtime policy allows it. Some systems briefly
// report a transient non-launcher package as rootInActiveWindow while the newly
// opened foreground app is the event package. Without a root package, fall back
// to the event package; a launcher root is kept as is.
internal fun chooseEffectiveForegroundPackage(
  eventType: Int?,
  eventPackage: String?,
  activeWindowPackage: String?,
  ownPackage: String,
  isProtectedPackage: (String) -> Boolean,
): String? {
  // Own root on a window-state change toward a protected package: the event package wins.
  val eventPackageOverridesOwnRoot =
    eventPackage != null &&
      eventPackage != activeWindowPackage &&
      isProtectedPackage(eventPackage) &&
      activeWindowPackage == ownPackage &&
      eventType == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
  // Any other non-launcher root differing from the event package counts as transient.
  val eventPackageOverridesTransientRoot =
    eventPackage != null &&
      eventPackage != activeWindowPackage &&
      activeWindowPackage != null &&
      activeWindowPackage != ownPackage &&
      !TransientSystemPackagePolicy().isLauncher(activeWindowPackage)
  val rootPackageIsAbsent = activeWindowPackage == null

  // A null event package with a non-null root always returns the root; both null returns null.
  return if (
    eventPackageOverridesOwnRoot ||
    eventPackageOverridesTransientRoot ||
    rootPackageIsAbsent
  ) {
    eventPackage
  } else {
    activeWindowPackage
  }
}
