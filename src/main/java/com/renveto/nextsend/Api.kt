/*
 * Talks to a server's mobile JSON API over HttpURLConnection: it registers or logs in a device,
 * links it with a code, fetches queued messages, reports per-recipient delivery states and sends
 * heartbeats. Each public call builds a JSON body and passes it to llamar, which adds bearer auth
 * when a token is given and throws ApiException on any non-2xx status. Register, login and link
 * parse the reply into Identidad, and that token is what later calls pass as the bearer. Nothing
 * is kept between calls except the constant app version.
 */
package com.renveto.nextsend

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la API móvil (/mobile/v1): registro, vinculación, polling de mensajes y reporte de estados.
 * Usa HttpURLConnection (sin dependencias externas).
 */
object Api {

    /**
     * Sent both inside the device description and in each heartbeat body.
     */
    const val VERSION_APP = "0.5"

    data class Identidad(val token: String, val deviceId: String, val login: String, val clave: String, val email: String?)
    data class MensajePendiente(val id: String, val texto: String, val numeros: List<String>, val conReporte: Boolean)

    /**
     * Embedded in the register, login and link bodies. For example, manufacturer "Acme" and model
     * "X1" give the name "Acme X1".
     */
    private fun dispositivo() = JSONObject()
        .put("name", Build.MANUFACTURER + " " + Build.MODEL)
        .put("model", Build.MODEL)
        .put("androidVersion", Build.VERSION.RELEASE)
        .put("appVersion", VERSION_APP)

    /**
     * The server's "password" field becomes clave. Email is null when it is JSON null, missing
     * (optString gives "") or blank. A missing token, deviceId, login or password throws
     * JSONException.
     */
    private fun leerIdentidad(texto: String): Identidad {
        val r = JSONObject(texto)
        return Identidad(r.getString("token"), r.getString("deviceId"), r.getString("login"), r.getString("password"),
            if (r.isNull("email")) null else r.optString("email").ifBlank { null })
    }

    fun registrar(servidor: String): Identidad {
        val cuerpo = JSONObject().put("device", dispositivo())
        return leerIdentidad(llamar("POST", "$servidor/mobile/v1/register", null, cuerpo.toString()))
    }

    fun login(servidor: String, email: String, clave: String, tokenActual: String?): Identidad {
        val cuerpo = JSONObject().put("email", email).put("password", clave).put("device", dispositivo())
        if (tokenActual != null) cuerpo.put("currentToken", tokenActual)
        return leerIdentidad(llamar("POST", "$servidor/mobile/v1/login", null, cuerpo.toString()))
    }

    fun vincular(servidor: String, codigo: String, tokenActual: String?): Identidad {
        val cuerpo = JSONObject().put("code", codigo).put("device", dispositivo())
        if (tokenActual != null) cuerpo.put("currentToken", tokenActual)
        // Unlike register and login, link also sends the current token as the bearer header.
        return leerIdentidad(llamar("POST", "$servidor/mobile/v1/link", tokenActual, cuerpo.toString()))
    }

    fun pendientes(servidor: String, token: String): List<MensajePendiente> {
        val arr = JSONArray(llamar("GET", "$servidor/mobile/v1/messages", token, null))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val tm = o.optJSONObject("textMessage")
            // The fallback to the top-level "message" applies only when textMessage is absent,
            // because optString returns an empty string rather than null.
            val texto = tm?.optString("text") ?: o.optString("message")
            val nums = o.getJSONArray("phoneNumbers")
            // A missing withDeliveryReport counts as true. A missing id or phoneNumbers throws.
            MensajePendiente(o.getString("id"), texto,
                (0 until nums.length()).map { j -> nums.getString(j) },
                o.optBoolean("withDeliveryReport", true))
        }
    }

    /**
     * Reports a single recipient as a one-item array. Its states map pairs the state with the
     * current UTC instant in ISO-8601 form.
     */
    fun reportarEstado(servidor: String, token: String, id: String, estado: String, numero: String, error: String?) {
        val destinatario = JSONObject().put("phoneNumber", numero).put("state", estado)
        if (error != null) destinatario.put("error", error)
        val item = JSONObject()
            .put("id", id).put("state", estado)
            .put("recipients", JSONArray().put(destinatario))
            .put("states", JSONObject().put(estado, Instant.now().toString()))
        llamar("POST", "$servidor/mobile/v1/messages/status", token, JSONArray().put(item).toString())
    }

    data class InfoActualizacion(val ultimaVersion: String?, val apkUrl: String?)

    /** Envía telemetría y devuelve la última versión y la URL del APK informadas por el servidor. */
    fun heartbeat(servidor: String, token: String, bateria: Int, cargando: Boolean, red: String, saldo: String, sim: String): InfoActualizacion {
        val cuerpo = JSONObject()
            .put("battery", bateria).put("charging", cargando).put("network", red)
            .put("balance", saldo).put("sim", sim).put("appVersion", VERSION_APP)
        val respuesta = llamar("POST", "$servidor/mobile/v1/heartbeat", token, cuerpo.toString())
        /**
         * A malformed or empty success body yields two nulls instead of failing. HTTP errors have
         * already thrown inside llamar.
         */
        return try {
            val r = JSONObject(respuesta)
            InfoActualizacion(
                r.optString("latestVersion").ifBlank { null },
                r.optString("apkUrl").ifBlank { null })
        } catch (_: Exception) { InfoActualizacion(null, null) }
    }

    private fun llamar(metodo: String, url: String, token: String?, cuerpo: String?): String {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.requestMethod = metodo
            // Values are in milliseconds: 15 s to connect and 20 s to read.
            con.connectTimeout = 15000
            con.readTimeout = 20000
            con.setRequestProperty("Content-Type", "application/json")
            con.setRequestProperty("Accept", "application/json")
            if (token != null) con.setRequestProperty("Authorization", "Bearer $token")
            if (cuerpo != null) {
                con.doOutput = true
                // Kotlin's toByteArray encodes as UTF-8 by default.
                con.outputStream.use { it.write(cuerpo.toByteArray()) }
            }
            val codigo = con.responseCode
            val flujo = if (codigo in 200..299) con.inputStream else con.errorStream
            // errorStream can be null, so the response falls back to an empty string.
            val respuesta = flujo?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (codigo !in 200..299) {
                // For example, a 401 with a non-JSON body gives "Error 401 del servidor", and JSON
                // without a message field gives "Error 401".
                val msg = try { JSONObject(respuesta).optString("message", "Error $codigo") } catch (_: Exception) { "Error $codigo del servidor" }
                throw ApiException(codigo, msg)
            }
            return respuesta
        } finally {
            // Runs in finally, so the connection is released on exceptions too.
            con.disconnect()
        }
    }
}
