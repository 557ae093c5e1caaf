/*
 * Token with a private constructor, so instances come only from granted().
 */
package com.obvovo.removal

class ParentAuthorization private constructor() {
    companion object {
        fun granted(): ParentAuthorization = ParentAuthorization()
    }
}
