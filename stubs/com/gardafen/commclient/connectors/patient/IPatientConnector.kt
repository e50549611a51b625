/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * a patient's wait for the provider.
 */
package com.gardafen.commclient.connectors.patient

import com.gardafen.commclient.connectors.IConnectorFinishedListener

interface IPatientConnector {

    fun setProviderArrivedListener(listener: IProviderArrivedListener?)

    fun setConnectorFinishedListener(listener: IConnectorFinishedListener?)

    fun startConnector()

    fun abort()
}
