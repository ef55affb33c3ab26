package com.renveto.nextsend

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pantalla principal: modo de uso, pasarela, mensajes, registro y API local o cuenta de la nube. */
@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var modo by remember { mutableStateOf(Prefs.modo(context)) }
    var pantalla by remember { mutableStateOf("") } // "", "qr" o "cuenta"
    var pestana by remember { mutableIntStateOf(0) } // se conserva al volver de otra pantalla

    val permisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    LaunchedEffect(Unit) {
        val lista = mutableListOf(
            Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) lista.add(Manifest.permission.POST_NOTIFICATIONS)
        permisos.launch(lista.toTypedArray())
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            when {
                modo.isEmpty() -> ElegirModo { Prefs.guardarModo(context, it); modo = it }
                pantalla == "qr" -> PantallaVincularQR(
                    onVinculado = {
                        modo = Prefs.modo(context)
                        // Deja ver el "¡Vinculado!" un momento antes de volver.
                        scope.launch { delay(1500); pantalla = "" }
                    },
                    onAtras = { pantalla = "" },
                )
                pantalla == "cuenta" -> PantallaCuenta(modo, onEntrar = { pantalla = "" }, onAtras = { pantalla = "" })
                else -> Principal(modo, pestana, { pestana = it }, cambiarModo = {
                    // El servicio lee el modo al arrancar: se detiene antes de cambiarlo.
                    if (EstadoGateway.activo.value) GatewayService.detener(context)
                    val nuevo = if (modo == "local") "nube" else "local"
                    Prefs.guardarModo(context, nuevo)
                    modo = nuevo
                }, abrir = { pantalla = it })
            }
        }
    }
}

@Composable
private fun ElegirModo(elegir: (String) -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("¿Cómo usarás NextSend?", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { elegir("local") }, modifier = Modifier.fillMaxWidth()) { Text("Local") }
        Text("El teléfono sirve la API en tu red Wi-Fi.", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        Spacer(Modifier.height(16.dp))
        Button(onClick = { elegir("nube") }, modifier = Modifier.fillMaxWidth()) { Text("Nube") }
        Text("El teléfono recibe los mensajes de tu cuenta en la web.", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
    }
}

@Composable
private fun Principal(modo: String, pestana: Int, elegir: (Int) -> Unit, cambiarModo: () -> Unit, abrir: (String) -> Unit) {
    val pestanas = listOf("Inicio", "Mensajes", "Registro", if (modo == "local") "API" else "Cuenta")
    PrimaryScrollableTabRow(selectedTabIndex = pestana, edgePadding = 0.dp) {
        pestanas.forEachIndexed { i, titulo -> Tab(selected = pestana == i, onClick = { elegir(i) }, text = { Text(titulo) }) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        when (pestana) {
            0 -> Inicio(modo, cambiarModo)
            1 -> Mensajes()
            2 -> EstadoGateway.registro.collectAsState().value.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            else -> if (modo == "local") PestanaApi() else PestanaCuenta(abrir)
        }
    }
}

private fun abrirUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
private fun Dato(nombre: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("$nombre: ", color = Color.Gray)
        Text(valor)
    }
}

@Composable
private fun Inicio(modo: String, cambiarModo: () -> Unit) {
    val context = LocalContext.current
    val activo by EstadoGateway.activo.collectAsState()
    val conectado by EstadoGateway.conectado.collectAsState()
    val ultimoError by EstadoGateway.ultimoError.collectAsState()
    val ip by EstadoGateway.ipLocal.collectAsState()
    val hayActualizacion by EstadoGateway.hayActualizacion.collectAsState()

    if (hayActualizacion) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Nueva versión ${EstadoGateway.versionNueva.collectAsState().value} disponible")
                Button(onClick = { abrirUrl(context, EstadoGateway.urlActualizacion.value) }) { Text("Descargar actualización") }
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    Text(if (modo == "local") "Modo local" else "Modo nube", style = MaterialTheme.typography.titleLarge)
    TextButton(onClick = cambiarModo) { Text(if (modo == "local") "Cambiar a modo nube" else "Cambiar a modo local") }
    Text(if (activo) "Pasarela activa" else "Pasarela detenida", style = MaterialTheme.typography.titleMedium)
    Button(
        onClick = { if (activo) GatewayService.detener(context) else GatewayService.iniciar(context) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (activo) "Detener pasarela" else "Iniciar pasarela") }
    Spacer(Modifier.height(8.dp))
    Dato("Conexión", if (conectado) "Conectado" else "Sin conexión")
    ultimoError?.let { Text(it, color = Color(0xFFDC2626), style = MaterialTheme.typography.bodySmall) }
    if (modo == "local") {
        val base = "http://$ip:${Prefs.PUERTO_LOCAL}"
        Dato("Dirección", if (ip == null) "sin Wi-Fi" else base)
        if (ip != null) Dato("Documentación", "$base/docs")
    } else {
        TextButton(onClick = { abrirUrl(context, Prefs.WEB_URL) }) { Text("Abrir el panel web") }
    }
    Dato("Enviados", EstadoGateway.enviados.collectAsState().value.toString())
    Dato("Entregados", EstadoGateway.entregados.collectAsState().value.toString())
    Dato("Fallidos", EstadoGateway.fallidos.collectAsState().value.toString())
    Dato("Internet", EstadoGateway.internet.collectAsState().value)
    Dato("Saldo", EstadoGateway.saldo.collectAsState().value)
    OutlinedButton(onClick = { GatewayService.consultarSaldo(context) }) { Text("Consultar saldo") }
    Dato("SIM", EstadoGateway.numeroSim.collectAsState().value.ifEmpty { "—" })
}

@Composable
private fun Mensajes() {
    val lista by MensajesLocales.lista.collectAsState()
    if (lista.isEmpty()) Text("Aún no hay mensajes.", color = Color.Gray)
    for (m in lista) {
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(m.texto)
                Text("${m.estado} · ${m.origen}", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
                for (d in m.destinatarios) {
                    Text("${d.numero}: ${d.estado}" + (d.error?.let { " ($it)" } ?: ""), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun PestanaApi() {
    val context = LocalContext.current
    var clave by remember { mutableStateOf(Prefs.claveLocal(context)) }
    Text("Credenciales de la API local (autenticación Basic)", style = MaterialTheme.typography.titleMedium)
    Dato("Usuario", Prefs.usuarioLocal(context))
    Dato("Contraseña", clave)
    OutlinedButton(onClick = { Prefs.regenerarClave(context); clave = Prefs.claveLocal(context) }) {
        Text("Regenerar contraseña")
    }
}

@Composable
private fun PestanaCuenta(abrir: (String) -> Unit) {
    val context = LocalContext.current
    val cambios by EstadoGateway.cambiosNube.collectAsState()
    var email by remember(cambios) { mutableStateOf(Prefs.email(context)) }
    Button(onClick = { abrir("qr") }, modifier = Modifier.fillMaxWidth()) { Text("Vincular con QR") }
    OutlinedButton(onClick = { abrir("cuenta") }, modifier = Modifier.fillMaxWidth()) { Text("Iniciar sesión") }
    Spacer(Modifier.height(12.dp))
    Dato("Cuenta web", email ?: "sin cuenta")
    if (email != null) {
        TextButton(onClick = { Prefs.cerrarCuenta(context); email = null }) { Text("Cerrar sesión") }
    }
    Spacer(Modifier.height(8.dp))
    val (login, clave, id) = remember(cambios) {
        Triple(Prefs.loginNube(context), Prefs.claveNube(context), Prefs.deviceId(context))
    }
    Text("Credenciales de la nube", style = MaterialTheme.typography.titleMedium)
    Dato("Usuario", login ?: "—")
    Dato("Contraseña", clave ?: "—")
    Dato("Dispositivo", id ?: "—")
}
