// Stand-in for the Firebase Functions ktx extension `Firebase.functions` (stubs/, see README).
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions get() = FirebaseFunctions.getInstance()
