package com.renveto.nextsend

// Estado de un mensaje de salida.
// Cada destinatario sigue su ciclo: Pending → Processed → Sent → Delivered (o Failed).
data class MensajeLocal(
    val id: String,
    val texto: String,
    val destinatarios: List<Destinatario>,
    val conReporte: Boolean,
    val origen: String,
    val estados: MutableMap<String, String> = LinkedHashMap(), // estado -> ISO-8601 UTC
    var estado: String = "Pending",
)
