// Stand-in for Firebase Storage, which is not served here: the members the app calls, reading
// gs://<bucket>/<path> from <root>/<bucket>/<path> on this machine. <root> is the system property
// "storage.root", else the environment variable STORAGE_ROOT.
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor(private val root: File) {

    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        require(fullUrl.startsWith(SCHEME)) { "The storage Uri must start with $SCHEME" }
        return StorageReference(File(root, fullUrl.removePrefix(SCHEME)))
    }

    companion object {
        private const val SCHEME = "gs://"

        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val root = System.getProperty("storage.root") ?: System.getenv("STORAGE_ROOT")
                ?: throw IllegalStateException("Set storage.root or STORAGE_ROOT to the storage folder")
            return FirebaseStorage(File(root))
        }
    }
}
