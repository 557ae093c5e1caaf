/*
 * Three protection levels, each carrying a Chinese display label.
 */
package com.obvovo.removal

enum class RemovalProtectionLevel(val label: String) {
    STANDARD("普通保护"),
    STRICT("强保护"),
    MANAGED("设备级强保护"),
}
