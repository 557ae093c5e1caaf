/*
 * Nine artwork keys; MedalArtwork receives one through a medal's visualKey.
 */
package com.obvovo.medal

enum class MedalVisualKey {
    STARTER, FOCUSRING, BOOK, SOUNDWAVE, PAGEMARK,
    PULSE, ASCENT, REALWORLD, TIMERING
}
