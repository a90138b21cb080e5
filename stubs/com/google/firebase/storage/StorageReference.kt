// Stand-in for Firebase Storage's StorageReference: one file under the storage folder, read off
// the main thread; the returned task's listeners run on the main thread.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class StorageReference internal constructor(private val file: File) {

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = Tasks.call(EXECUTOR) {
        if (!file.isFile) throw IOException("Object does not exist at location: $file")
        if (file.length() > maxDownloadSizeBytes) {
            throw IOException("The maximum allowed buffer size was exceeded: ${file.length()} > $maxDownloadSizeBytes")
        }
        file.readBytes()
    }

    private companion object {
        val EXECUTOR = Executors.newCachedThreadPool()
    }
}
