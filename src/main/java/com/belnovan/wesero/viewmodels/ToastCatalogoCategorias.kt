package com.belnovan.wesero.viewmodels

// ── ESTADOS DE LA UI ──────────────────────────────────

data class ToastCatalogoCategorias(
    val mensaje:  String,
    val esError:  Boolean = false
)
