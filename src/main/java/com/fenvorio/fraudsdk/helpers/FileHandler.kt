/*
 * Reads an entire file into memory by path, returning null when opening or reading it throws an
 * IOException.
 */
package com.fenvorio.fraudsdk.helpers

import java.io.IOException
import java.io.RandomAccessFile

class FileHandler {
    fun getFile(path: String?): ByteArray? {
        try {
            // use closes the file even when readFully throws.
            RandomAccessFile(path, "r").use { file ->
                val bytes = ByteArray(file.length().toInt())
                file.readFully(bytes)
                return bytes
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
