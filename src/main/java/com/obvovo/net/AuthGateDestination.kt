/*
 * Screens the auth gate can route to, chosen by AuthGatePolicy.
 */
package com.obvovo.net

enum class AuthGateDestination {
    CHECKING_AUTH,
    FIRST_EXPERIENCE,
    LOGIN,
    MAIN,
}
