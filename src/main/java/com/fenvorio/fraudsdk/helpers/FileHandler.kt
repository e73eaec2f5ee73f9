package com.fenvorio.fraudsdk.helpers

import java.io.IOException
import java.io.RandomAccessFile

class FileHandler {
    fun getFile(path: String?): ByteArray? {
        try {
            val file = RandomAccessFile(path, "r")
            val bytes = ByteArray(file.length().toInt())
            file.readFully(bytes)
            return bytes
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
