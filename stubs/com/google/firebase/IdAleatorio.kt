// Helper of the Firebase stand-ins (stubs/, see README): random alphanumeric ids, as Firestore
// auto ids (20 characters) and Auth uids (28 characters) look.
package com.google.firebase

import java.security.SecureRandom

private val aleatorio = SecureRandom()
private const val ALFABETO = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

internal fun idAleatorio(largo: Int): String = buildString { repeat(largo) { append(ALFABETO[aleatorio.nextInt(ALFABETO.length)]) } }
