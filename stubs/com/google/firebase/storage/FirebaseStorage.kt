// Stand-in for Firebase Storage: uploaded bytes are kept as files under
// java.io.tmpdir/wesero-storage/, and download URLs are file:// URIs that coil and java.net.URL
// can read; getReferenceFromUrl(thatUrl).delete() removes the file (stubs/, see README).
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor

/**
 * Each StorageReference holds only a path relative to this folder, so nothing exists until
 * putStream writes the file, and downloadUrl and delete look at that file alone.
 */
private val raiz = File(System.getProperty("java.io.tmpdir"), "wesero-storage")

class FirebaseStorage private constructor() {

    val reference: StorageReference get() = StorageReference("")

    /** Takes a download URL given by this stand-in. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val ruta = Uri.parse(fullUrl).takeIf { it.scheme == "file" }?.path?.let { File(it).relativeToOrNull(raiz) }
            ?: throw IllegalArgumentException("The storage Uri could not be parsed.")
        return StorageReference(ruta.invariantSeparatorsPath)
    }

    companion object {
        private val instancia = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instancia
    }
}

class StorageReference internal constructor(private val ruta: String) {

    private val archivo: File get() = File(raiz, ruta)

    fun child(pathString: String): StorageReference =
        StorageReference(listOf(ruta, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putStream(stream: InputStream): UploadTask = UploadTask(
        try {
            archivo.parentFile!!.mkdirs()
            archivo.outputStream().use { stream.copyTo(it) }
            Tasks.forResult(UploadTask.TaskSnapshot())
        } catch (e: Exception) {
            Tasks.forException(StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.").apply { initCause(e) })
        }
    )

    /** The token changes with each upload, so a new upload to the same path gives a new URL. */
    val downloadUrl: Task<Uri>
        get() = if (!archivo.isFile) Tasks.forException(noExiste()) else Tasks.forResult(
            Uri.fromFile(archivo).buildUpon()
                .appendQueryParameter("alt", "media")
                .appendQueryParameter("token", archivo.lastModified().toString())
                .build()
        )

    fun delete(): Task<Void> = if (archivo.delete()) Tasks.forResult(null) else Tasks.forException(noExiste())

    private fun noExiste() = StorageException("Object does not exist at location.")
}

class StorageException internal constructor(message: String) : FirebaseException(message)

/** The upload, already finished when it is returned (the bytes are written on the caller's thread). */
class UploadTask internal constructor(private val tarea: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor()

    override fun isComplete(): Boolean = tarea.isComplete
    override fun isSuccessful(): Boolean = tarea.isSuccessful
    override fun isCanceled(): Boolean = tarea.isCanceled
    override fun getResult(): TaskSnapshot = tarea.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot = tarea.getResult(exceptionType)
    override fun getException(): Exception? = tarea.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = apply { tarea.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) = apply { tarea.addOnSuccessListener(activity, listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) = apply { tarea.addOnSuccessListener(executor, listener) }
    override fun addOnFailureListener(listener: OnFailureListener) = apply { tarea.addOnFailureListener(listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = apply { tarea.addOnFailureListener(activity, listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = apply { tarea.addOnFailureListener(executor, listener) }
    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>) = apply { tarea.addOnCompleteListener { listener.onComplete(this) } }
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>) = apply { tarea.addOnCompleteListener(executor) { listener.onComplete(this) } }
}
