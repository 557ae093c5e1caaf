package com.obvovo.profile

/**
 * 当前生效头像的形态：
 *  - [DEFAULT]: 默认头像。
 *  - [PRESET]: 内置预设；走色块 + 首字。
 *  - [PHOTO]: 本机照片。
 */
enum class AvatarKind {
    /**
     * Each constant needs a branch in the exhaustive when of AvatarCatalog.labelOf.
     */
    DEFAULT,
    PRESET,
    PHOTO,
}
