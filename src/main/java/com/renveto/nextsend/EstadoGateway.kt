/*
 * Holds process-wide state as MutableStateFlow values that screens read and write directly, plus a
 * rolling timestamped log. Both the login and the QR-link screens write a log entry and increment
 * cambiosNube after saving a new identity.
 */
package com.renveto.nextsend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Estado compartido de la app, en memoria del proceso.
 */
object EstadoGateway {
    val activo = MutableStateFlow(false)
    val conectado = MutableStateFlow(false)
    val enviados = MutableStateFlow(0)
    val entregados = MutableStateFlow(0)
    val fallidos = MutableStateFlow(0)
    val ultimoError = MutableStateFlow<String?>(null)
    val ipLocal = MutableStateFlow<String?>(null)
    /**
     * Incremented by one after each successful login or QR link, so collectors see a new value
     * even when the rest of the saved state looks the same.
     */
    val cambiosNube = MutableStateFlow(0)
    val internet = MutableStateFlow("—")
    val saldo = MutableStateFlow("—")
    val numeroSim = MutableStateFlow("")
    val hayActualizacion = MutableStateFlow(false)
    val versionNueva = MutableStateFlow("")
    val urlActualizacion = MutableStateFlow("")

    val registro = MutableStateFlow<List<String>>(emptyList())

    fun log(texto: String) {
        // A fresh SimpleDateFormat per call, because that class is not safe to share across
        // threads.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // Newest entry goes first, so with 50 entries already stored, adding one drops the oldest
        // at the end.
        registro.value = (listOf("$ts  $texto") + registro.value).take(50) // guarda solo las últimas 50 líneas
    }
}
