/*
 * Maps an auth status and the first-experience flag to a gate destination.
 */
package com.obvovo.net

object AuthGatePolicy {
    fun destination(
        status: AuthStore.AuthStatus,
        hasSeenFirstExperience: Boolean = true,
    ): AuthGateDestination = when (status) {
        AuthStore.AuthStatus.INITIALIZING -> AuthGateDestination.CHECKING_AUTH
        AuthStore.AuthStatus.LOGGED_OUT ->
            if (hasSeenFirstExperience) AuthGateDestination.LOGIN else AuthGateDestination.FIRST_EXPERIENCE
        AuthStore.AuthStatus.AUTHENTICATED -> AuthGateDestination.MAIN
    }
}
