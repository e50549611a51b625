/*
 * Stand-in for the maker's call client (com.gardafen.commclient), written from this tree's callers:
 * told when a connector ends; the result is a kotlin.Result.
 */
package com.gardafen.commclient.connectors

interface IConnectorFinishedListener {

    fun onConnectorFinished(result: Any)
}
