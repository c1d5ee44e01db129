// Stand-in for the Firebase SDK entry object `Firebase` (stubs/, see README): the ktx
// extensions (`Firebase.firestore`, `.auth`, `.storage`, `.functions`) hang from it.
package com.google.firebase.ktx

object Firebase
