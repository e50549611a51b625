/*
 * The kinds of permission a PermissionConsumer is told about.
 */
package com.gardafen.permission

enum class PermissionType {
    VIDEO
}
