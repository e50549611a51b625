/*
 * Gives access to the MainActivity instance through mainAct.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.MainActivity

interface IActivityProvider {
    val mainAct: MainActivity
}
