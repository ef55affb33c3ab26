/*
 * Links the phone by scanning a QR code. Each scanned code goes through parsearQrVincular. A valid
 * one triggers Api.vincular on the IO dispatcher, then saves the server, the identity and mode
 * "nube", increments cambiosNube, logs, shows a success message and calls onVinculado. Invalid
 * codes and failures are shown in the scanner's error bar, and the exit button does nothing while
 * a link request is running.
 */
package com.renveto.nextsend

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vincula este teléfono a una cuenta de NextSend escaneando el QR del panel web.
 * Al conseguirse, guarda servidor + identidad y pasa al modo nube.
 */
@Composable
fun PantallaVincularQR(onVinculado: () -> Unit, onAtras: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf("") }
    var cargando by remember { mutableStateOf(false) }
    var listo by remember { mutableStateOf("") }

    val linterna = rememberLinternaQr()

    // Escaneo en vivo de códigos QR; la vinculación se hace en `alEscanear`.
    ScannerQr(
        tipo = TipoScan.QR_CODE,
        mensaje = "Apunta al QR que ves en panel.example",
        mensajeListo = listo,
        errorBarra = error,
        linterna = linterna,
        alEscanear = { codigo ->
            val datos = parsearQrVincular(codigo)
            if (datos == null) {
                // A code that does not parse only sets this message, and no request is made.
                error = "Ese QR no es el de NextSend. Abre panel.example/gateway y reescanea."
            } else {
                error = ""
                cargando = true
                scope.launch {
                    try {
                        // Server and token come from the parsed QR, with the server already
                        // stripped of trailing slashes.
                        val (servidor, token) = datos
                        val id = withContext(Dispatchers.IO) {
                            Api.vincular(servidor, token, Prefs.token(context))
                        }
                        Prefs.guardarServidor(context, servidor)
                        Prefs.guardarNube(context, id)
                        // Unlike the login screen, a QR link also switches the saved mode to
                        // "nube".
                        Prefs.guardarModo(context, "nube")
                        EstadoGateway.cambiosNube.value += 1
                        EstadoGateway.log("Teléfono vinculado por QR")
                        listo = "¡Vinculado! Ya aparece en tu web."
                        onVinculado()
                    } catch (e: Exception) {
                        error = e.message ?: "No se pudo vincular"
                    } finally { cargando = false }
                }
            }
        },
        botones = {
            // Botón para salir; mientras se vincula no deja salir.
            TextButton(onClick = { if (!cargando) onAtras() }) {
                Text(text = "✕", fontSize = 22.sp, color = Color.White)
            }
        },
    )
}

// QR de vincular: "<panel>/gateway#link=<servidor>|<token>". Devuelve Pair(servidor, token).
internal fun parsearQrVincular(s: String): Pair<String, String>? {
    val limpio = s.trim()
    if (!limpio.startsWith("http", ignoreCase = true)) return null
    // The first "#link=" is used, and anything before it is not checked beyond the leading "http".
    val i = limpio.indexOf("#link=")
    if (i < 0) return null
    val payload = limpio.substring(i + "#link=".length)
    // The split is on the first '|', so a token may itself contain '|'.
    val p = payload.indexOf('|')
    if (p < 0) return null
    val servidor = payload.substring(0, p).trimEnd('/')
    val token = payload.substring(p + 1)
    // Also rejects payloads whose server part is not an http(s) URL or whose token is empty or
    // whitespace.
    if (!servidor.startsWith("http", ignoreCase = true) || token.isBlank()) return null
    return Pair(servidor, token)
}
