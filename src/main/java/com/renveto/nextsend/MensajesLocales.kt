package com.renveto.nextsend

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Registro en memoria de los mensajes de salida. El listado se publica en un StateFlow para
// que la interfaz se actualice en vivo. Acotado a los últimos 200 mensajes.
object MensajesLocales {

    private const val MAX = 200

    // Orden de avance de los estados; un estado solo reemplaza a otro de orden menor,
    // salvo Failed, que siempre se aplica y ya no se reemplaza.
    private val ORDEN = mapOf(
        "Pending" to 0, "Processed" to 1, "Sent" to 2, "Delivered" to 3, "Failed" to 4)

    private val mapa = LinkedHashMap<String, MensajeLocal>()

    // Listado (copias defensivas) ordenado más reciente primero.
    val lista = MutableStateFlow<List<MensajeLocal>>(emptyList())

    @Synchronized
    fun agregar(m: MensajeLocal) {
        m.estados.putIfAbsent("Pending", Instant.now().toString())
        mapa[m.id] = m
        // LinkedHashMap keeps first-insertion order, and re-adding an existing id does not move
        // it, so the oldest entry is evicted first. The 201st distinct id drops the first one.
        while (mapa.size > MAX) mapa.remove(mapa.keys.first())
        publicar()
    }

    @Synchronized
    fun obtener(id: String): MensajeLocal? = mapa[id]

    @Synchronized
    fun actualizar(id: String, numero: String, estado: String, error: String?) {
        // Updates for ids never added or already evicted are silently ignored.
        val m = mapa[id] ?: return
        val nuevo = ORDEN[estado] ?: 0
        for (d in m.destinatarios.filter { it.numero == numero }) {
            if (d.estado == "Failed") continue // el fallo es definitivo: no se degrada
            if (estado == "Failed" || nuevo > (ORDEN[d.estado] ?: 0)) {
                d.estado = estado
                d.error = error
            }
        }
        // Only the first time each state is reached is kept.
        m.estados.putIfAbsent(estado, Instant.now().toString())
        // A single failed recipient marks the whole message Failed, and nothing overrides that
        // afterwards.
        if (m.estado != "Failed") {
            if (estado == "Failed") m.estado = estado
            else if (nuevo > (ORDEN[m.estado] ?: 0)) m.estado = estado
        }
        publicar()
    }

    // Serialización al formato del mensaje del servidor.
    @Synchronized
    @Throws(JSONException::class)
    fun aJson(m: MensajeLocal): JSONObject {
        val dest = JSONArray()
        for (d in m.destinatarios) {
            dest.put(JSONObject().put("phoneNumber", d.numero).put("state", d.estado)
                .apply { if (d.error != null) put("error", d.error!!) })
        }
        val estados = JSONObject()
        for ((k, v) in m.estados) estados.put(k, v)
        return JSONObject().put("id", m.id).put("state", m.estado)
            .put("recipients", dest).put("states", estados)
    }

    private fun publicar() {
        // Recipients are mutated in place by actualizar, so collectors get deep copies that later
        // updates cannot change.
        lista.value = mapa.values.toList().asReversed().map { m ->
            m.copy(
                destinatarios = m.destinatarios.map { it.copy() },
                estados = m.estados.toMutableMap())
        }
    }
}
