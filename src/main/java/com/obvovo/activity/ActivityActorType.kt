/*
 * Two kinds of actor; STUDENT facts and contexts also require a profile id.
 */
package com.obvovo.activity

enum class ActivityActorType { ADULT, STUDENT }
