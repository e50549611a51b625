/*
 * Turns a Base64File into a table row by passing TableRowData its filename, an empty string, its
 * raw data and the controller.
 */
package com.gardafen.members.sdk.data.rows

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Base64File

class FileTableRowData(val file: Base64File, controller: BaseViewController):
    TableRowData(file.filename, "", file.rawData, controller)
