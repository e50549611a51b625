/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * told when the provider joins a waiting patient, or when the wait times out.
 */
package com.gardafen.commclient.connectors.patient

interface IProviderArrivedListener {

    fun onProviderArrived()

    fun onTimeout()
}
