// Stand-in for Firebase Cloud Functions, here only the licence server: every callable refuses
// with FirebaseFunctionsException NOT_FOUND. It has no keys and nothing ever passes (stubs/, see README).
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference()

    companion object {
        private val instancia = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instancia
    }
}

class HttpsCallableReference internal constructor() {
    fun call(data: Any?): Task<HttpsCallableResult> =
        Tasks.forException(FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND))
}

class HttpsCallableResult private constructor()

class FirebaseFunctionsException internal constructor(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, FAILED_PRECONDITION, UNAUTHENTICATED }
}
