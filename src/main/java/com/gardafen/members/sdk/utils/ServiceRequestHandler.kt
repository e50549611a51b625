/*
 * Receives each ServiceRequest step's outcome: goToNext when its check passes, otherwise a request
 * for the missing service or permission.
 */
package com.gardafen.members.sdk.utils

interface ServiceRequestHandler {
    fun requestPermissionLocation(request: ServiceRequest?)
    fun requestServiceLocation(request: ServiceRequest?, exception: Exception?)
    fun requestServiceBluetooth(request: ServiceRequest?)
    fun goToNext(request: ServiceRequest?)
}
