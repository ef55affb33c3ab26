/*
 * Stores the app's settings and credentials in one private SharedPreferences file, through small
 * per-key getters and setters that each take a Context. Local REST credentials are created lazily:
 * reading the local user or key first calls asegurarLocal, which writes both values only if no key
 * is stored yet. guardarNube saves the cloud identity in a single editor, so token, deviceId,
 * login and key are applied together.
 */
package com.renveto.nextsend

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

object Prefs {

    private fun sp(c: Context) = c.getSharedPreferences("nextsend", Context.MODE_PRIVATE)

    // Modo de uso elegido (vacío si aún no se eligió).
    fun modo(c: Context): String = sp(c).getString("modo", "") ?: ""
    fun guardarModo(c: Context, modo: String) {
        sp(c).edit().putString("modo", modo).apply()
    }

    // --- Credenciales del servidor REST local (usuario fijo, clave generada) ---
    fun usuarioLocal(c: Context): String { asegurarLocal(c); return sp(c).getString("usuarioLocal", "sms") ?: "sms" }
    /**
     * asegurarLocal runs before the read, and apply updates the in-memory preferences at once, so
     * even the first call returns the freshly generated key.
     */
    fun claveLocal(c: Context): String { asegurarLocal(c); return sp(c).getString("claveLocal", "") ?: "" }
    // Genera una clave nueva (la anterior deja de servir).
    fun regenerarClave(c: Context) {
        sp(c).edit().putString("claveLocal", aleatorio(10)).apply()
    }
    private fun asegurarLocal(c: Context) {
        // Creation depends only on the key being absent, so a stored key is never overwritten
        // here; the user is set to sms at the same moment.
        if (sp(c).getString("claveLocal", null) == null) {
            sp(c).edit().putString("usuarioLocal", "sms").putString("claveLocal", aleatorio(10)).apply()
        }
    }
    private fun aleatorio(n: Int): String {
        val letras = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val rnd = SecureRandom()
        return (1..n).map { letras[rnd.nextInt(letras.length)] }.joinToString("")
    }

    // --- Servidor de la nube ---
    const val SERVIDOR_DEFAULT = "https://gateway.example/api"
    const val WEB_URL = "https://gateway.example"
    const val PUERTO_LOCAL = 8080

    fun servidor(c: Context): String = sp(c).getString("servidor", SERVIDOR_DEFAULT) ?: SERVIDOR_DEFAULT
    fun guardarServidor(c: Context, servidor: String) {
        sp(c).edit().putString("servidor", servidor).apply()
    }

    // Token persistente.
    fun token(c: Context): String? = sp(c).getString("token", null)
    // Identificador del celular.
    fun deviceId(c: Context): String? = sp(c).getString("deviceId", null)

    // --- Credenciales de la nube ---
    fun loginNube(c: Context): String? = sp(c).getString("loginNube", null)
    fun claveNube(c: Context): String? = sp(c).getString("claveNube", null)

    fun guardarNube(c: Context, id: Api.Identidad) {
        val e = sp(c).edit().putString("token", id.token)
            .putString("deviceId", id.deviceId)
            .putString("loginNube", id.login)
            .putString("claveNube", id.clave)
        // When email is null, nothing is written for it, so any email stored earlier stays in
        // place.
        id.email?.let { e.putString("email", it) } // solo si la identidad trae email
        e.apply()
    }

    // --- Cuenta web ---
    fun email(c: Context): String? = sp(c).getString("email", null)
    /**
     * Only the email is removed; the token, deviceId and cloud credentials are kept.
     */
    fun cerrarCuenta(c: Context) {
        sp(c).edit().remove("email").apply()
    }

}
