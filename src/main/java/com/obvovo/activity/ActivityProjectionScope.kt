/*
 * A projection uses one of two scopes: adult, or a student identified by a profile id.
 */
package com.obvovo.activity

sealed interface ActivityProjectionScope {
    data object Adult : ActivityProjectionScope
    data class Student(val profileId: String) : ActivityProjectionScope
}
