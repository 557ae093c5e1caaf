/*
 * Three kinds of exit authority: user, parent PIN, or self-commitment policy.
 */
package com.obvovo.removal

enum class ProtectionExitAuthority {
    USER,
    PARENT_PIN,
    SELF_COMMITMENT_POLICY,
}
