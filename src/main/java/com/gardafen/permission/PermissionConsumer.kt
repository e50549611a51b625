/*
 * Receives the result of a permission request for one PermissionType.
 */
package com.gardafen.permission

internal interface PermissionConsumer {

    fun onPermissionGranted(permissionType: PermissionType)

    fun onPermissionDenied(permissionType: PermissionType)
}
