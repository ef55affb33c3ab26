/*
 * Compose login form with server, email and password fields. Pressing the button trims the server
 * URL, calls Api.login on the IO dispatcher with the stored phone token, then saves the server and
 * the returned identity. It then increments EstadoGateway.cambiosNube, writes a log entry and
 * calls onEntrar. Any exception becomes an inline error message, and the cargando flag disables
 * the button while a request is running. System back always calls onAtras.
 */
package com.renveto.nextsend

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla de cuenta: iniciar sesión (servidor+email+clave).
 * Al conseguirse guarda servidor + identidad.
 */
@Composable
fun PantallaCuenta(modo: String, onEntrar: () -> Unit, onAtras: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Prefilled from Prefs.servidor (the saved server or the default). Editing any field clears the error shown below.
    var servidor by remember { mutableStateOf(Prefs.servidor(context)) }
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var mostrarClave by remember { mutableStateOf(false) }
    // An empty string means no error, and any other text is shown in red below the button.
    var error by remember { mutableStateOf("") }
    // Disables the button and swaps its label for a spinner, so a second request cannot start
    // while one is running.
    var cargando by remember { mutableStateOf(false) }
    // Unlike the QR screen, back is not blocked while a request is running.
    BackHandler { onAtras() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Iniciar sesión", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "Solo para usuarios del gestor (el servidor de siempre). Los teléfonos personales de cada empleado se vinculan desde la pantalla de inicio con el QR del panel web.",
            style = MaterialTheme.typography.bodySmall, color = Color.Gray,
        )
        Spacer(Modifier.height(12.dp))

        Text("Servidor", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
        OutlinedTextField(
            value = servidor,
            onValueChange = { servidor = it; error = "" },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))

        Text("Email", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
        OutlinedTextField(value = email, onValueChange = { email = it; error = "" }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(10.dp))

        Text("Contraseña", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it; error = "" },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (mostrarClave) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { mostrarClave = !mostrarClave }) { Text(if (mostrarClave) "Ocultar" else "Ver") }
            },
        )

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                error = ""; cargando = true
                scope.launch {
                    try {
                        // Surrounding spaces and every trailing slash are removed, so "
                        // host/api//  " becomes "host/api". That same cleaned value is sent to
                        // login and saved.
                        val base = servidor.trim().trimEnd('/')
                        // The network call runs off the main thread. The email is trimmed but the
                        // password is sent exactly as typed.
                        val t = withContext(Dispatchers.IO) {
                            Api.login(base, email.trim(), clave, Prefs.token(context))
                        }
                        // Reached only if login returned without throwing, so a failed attempt
                        // leaves the previously saved server and identity untouched.
                        Prefs.guardarServidor(context, base)
                        Prefs.guardarNube(context, t)
                        EstadoGateway.cambiosNube.value += 1
                        // Uses the email from the response when present and falls back to the
                        // typed, trimmed email.
                        EstadoGateway.log("Sesión iniciada: ${t.email ?: email.trim()}")
                        onEntrar()
                    } catch (e: Exception) {
                        // Shows the exception's own message if it has one, otherwise a generic
                        // connection error.
                        error = e.message ?: "No se pudo conectar al servidor"
                    } finally { cargando = false }
                }
            },
            enabled = !cargando,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (cargando) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
            } else Text("Iniciar sesión")
        }

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = Color(0xFFDC2626), style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            "El token del teléfono que se genera al vincular preside al token de cuenta (la contraseña no se guarda).",
            style = MaterialTheme.typography.bodySmall, color = Color.Gray,
        )
    }
}
