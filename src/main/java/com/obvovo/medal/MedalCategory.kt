/*
 * Groups medals into categories, each carrying a Chinese display label.
 */
package com.obvovo.medal

enum class MedalCategory(val label: String) {
    STARTER("开始"),
    FOCUS("专注"),
    READING("阅读"),
    LISTENING("听力"),
    STUDY("学习"),
    EXERCISE("运动"),
    REALWORLD("现实投入"),
}
