package com.belnovan.wesero.viewmodels

/** Nombre del personal junto con su contraseña regenerada. */
data class ContrasenaSupervisorRegenerada(
    val nombrePersonal: String,
    val contrasena: String
)
