/*
 * Adult scope accepts every ADULT fact; Student scope accepts only STUDENT facts carrying its
 * profileId.
 */
package com.obvovo.activity

fun ActivityProjectionScope.matches(fact: ActivityFact): Boolean = when (this) { ActivityProjectionScope.Adult -> fact.actorType == ActivityActorType.ADULT; is ActivityProjectionScope.Student -> fact.actorType == ActivityActorType.STUDENT && fact.actorProfileId == profileId }
