/*
 * Helpers for files: building a path in the shared documents directory, writing base64 data out as
 * raw bytes, and reading an asset as UTF-8 text.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.util.Base64

import com.gardafen.members.sdk.ApiInstance

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

@Suppress("unused")
object FileUtils {

    @JvmStatic
    @Throws(SecurityException::class)
    fun createFileInSharedDir(context: Context, fullFilename: String): File {
        val docsDir = Misc.getSharedDocumentsDir(context)
        // Only builds the path; nothing is created on disk here.
        return File(docsDir, fullFilename)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class, IOException::class)
    fun decodeBase64(base64File: String, outFile: File) {
        val decodedString: ByteArray = Base64.decode(base64File, Base64.DEFAULT)
        // Append is false, so any existing contents are replaced; use closes the stream even when
        // the write throws.
        FileOutputStream(outFile, false).use { stream ->
            stream.write(decodedString)
            stream.flush()
        }
    }

    @JvmStatic
    fun loadFileContentFromAsset(fileName: String): String?{
        val content: String?
        try {
            val context: Context = ApiInstance.getContext()
            // The buffer is sized by available() and filled by a single read; on IOException the
            // message is logged and null is returned instead of text.
            context.assets.open(fileName).use { `is` ->
                val buffer = ByteArray(`is`.available())
                val _unused = `is`.read(buffer)
                content = String(buffer, Charset.forName("UTF-8"))
            }
        } catch (e: IOException) {
            Logger.TDLogD(this, e.message)
            return null
        }
        return content
    }
}
