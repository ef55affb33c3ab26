/*
 * Runs the phone as an SMS gateway inside a foreground service, in one of two modes read from
 * Prefs on each start command. In local mode a ServidorLocal receives send jobs and hands each one
 * to a single-thread executor. In cloud mode a coroutine loop registers the phone when there is no
 * token, sends a heartbeat every 12 passes and polls for pending messages every 5 s. Both paths
 * end in enviar, which sends each number with sent and delivery PendingIntents; the receiver turns
 * the results into counters, log lines and status reports through reportar. EstadoGateway holds
 * the shared state that the loop, the notification and the heartbeat read and write.
 */
package com.renveto.nextsend

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.IOException

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONException

// Servicio que envía los SMS. Modo "nube": registra el teléfono, envía el
// heartbeat cada ~1 min (batería, internet, saldo, número de SIM) y revisa
// mensajes pendientes cada ~5 s. Modo "local" levanta el servidor HTTP de la pasarela.
class GatewayService : Service() {

    /**
     * SupervisorJob keeps a failing child, such as one status report launched by reportar, from
     * cancelling the polling loop or the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var bucle: Job? = null
    private var servidorLocal: ServidorLocal? = null
    /**
     * Having one thread means local-mode sends run one after another, in the order the server
     * hands them over, and never overlap.
     */
    private val ejecutorEnvio = Executors.newSingleThreadExecutor()

    // Ids ya recibidos, para no duplicar mensajes en modo nube.
    private val procesados = mutableSetOf<String>()
    /**
     * Each PendingIntent gets a new request code. Extras are not part of PendingIntent matching,
     * so with FLAG_UPDATE_CURRENT a shared code would overwrite the id, number and last-part flag
     * of earlier intents that have not fired yet.
     */
    private val codigo = AtomicInteger(0)
    // última vez que se consultó el saldo — limita la consulta a una cada 90 s.
    private var ultimaConsultaSaldo = 0L
    /**
     * If the last query was at 50 000 ms and the time is now 100 000 ms, the gap is 50 000 < 90
     * 000 and the call returns. Only a call at 140 000 ms or later updates the timestamp and
     * queries again.
     */
    private fun consultarSaldoThrottled() {
        val ahora = System.currentTimeMillis()
        if (ahora - ultimaConsultaSaldo < 90_000) return
        ultimaConsultaSaldo = ahora
        consultarSaldo(this)
    }

    /**
     * The channel must exist before startForeground posts a notification on it. The receiver is
     * not exported and the intents are built with setPackage, so only this app's broadcasts reach
     * it.
     */
    override fun onCreate() {
        super.onCreate()
        val canal = NotificationChannel(CANAL, "Pasarela SMS", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
        val filtro = IntentFilter().apply {
            addAction(ACCION_ENVIADO)
            addAction(ACCION_ENTREGADO)
        }
        ContextCompat.registerReceiver(this, receptor, filtro, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Seeding ultimoInternet here means the loop's first revisarInternet does not log a change
        // that did not happen.
        EstadoGateway.internet.value = tipoInternet()
        ultimoInternet = EstadoGateway.internet.value
        val noti = construirNotificacion()
        // From API 34 the foreground service has to declare its type when it starts. Older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(1, noti)
        }

        if (Prefs.modo(this) == "local") {
            EstadoGateway.ipLocal.value = ServidorLocal.ipLocal()
            // The null check makes repeated start commands, including sticky restarts, reuse the
            // running server instead of opening the port again.
            if (servidorLocal == null) {
                servidorLocal = ServidorLocal(this) { encargo ->
                    ejecutorEnvio.execute {
                        // Only the destination numbers are passed on. The rest of each
                        // Destinatario is not used for sending.
                        enviar(encargo.id, encargo.texto, encargo.destinatarios.map { it.numero }, encargo.conReporte)
                    }
                }.also { it.iniciar(Prefs.PUERTO_LOCAL) }
                EstadoGateway.log("Pasarela iniciada en modo local")
            }
        } else {
            // This guard means a second start command does not launch a second polling loop in
            // parallel.
            if (bucle == null) {
                bucle = scope.launch { trabajarNube() }
            }
        }
        EstadoGateway.activo.value = true
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is ignored here, so a null intent on restart does no harm.
        return START_STICKY
    }

    // Modo nube: registra el teléfono y revisa pendientes cada ~5 s.
    private suspend fun trabajarNube() {
        EstadoGateway.log("Pasarela iniciada en modo nube")
        leerNumeroSim(this)
        consultarSaldo(this)
        var tiempoHeartbeat = 0
        while (coroutineContext.isActive) {
            val base = Prefs.servidor(this)
            revisarInternet()
            try {
                var token = Prefs.token(this)
                // With no stored token the phone registers first, saves the identity and bumps
                // cambiosNube so observers reload it. Polling then runs in the same pass with the
                // new token.
                if (token == null) {
                    val id = Api.registrar(base)
                    Prefs.guardarNube(this, id)
                    EstadoGateway.cambiosNube.value += 1
                    EstadoGateway.log("Teléfono registrado en la nube")
                    token = id.token
                }
                // Heartbeat ~cada minuto (cada 12 vueltas de ~5 s).
                if (tiempoHeartbeat % 12 == 0) enviarHeartbeat(base, token)
                val pendientes = Api.pendientes(base, token)
                // The message is logged only on a change from disconnected to connected, so a
                // steady connection does not fill the log.
                if (!EstadoGateway.conectado.value) EstadoGateway.log("Conectado a la nube")
                EstadoGateway.conectado.value = true
                EstadoGateway.ultimoError.value = null
                var huboEnvio = false
                for (mensaje in pendientes) {
                    // An id returned again on a later poll is skipped. The set lives only in
                    // memory, so it starts empty whenever the service is recreated.
                    if (mensaje.id in procesados) continue
                    procesados.add(mensaje.id)
                    MensajesLocales.agregar(MensajeLocal(mensaje.id, mensaje.texto, mensaje.numeros.map { Destinatario(it) }, mensaje.conReporte, "nube"))
                    enviar(mensaje.id, mensaje.texto, mensaje.numeros, mensaje.conReporte)
                    huboEnvio = true
                }
                // The balance is queried only after a pass that actually sent something, and no
                // more than once every 90 s.
                if (huboEnvio) consultarSaldoThrottled()
            } catch (e: ApiException) {
                EstadoGateway.conectado.value = false
                EstadoGateway.ultimoError.value = e.message
                // Si la sesión se invalidó (401), se detiene el bucle.
                if (e.codigo == 401) {
                    EstadoGateway.log("Sesión inválida: inicia sesión o cambia de modo")
                    break
                }
            } catch (e: Exception) {
                if (EstadoGateway.conectado.value) EstadoGateway.log("Sin conexión con la nube")
                EstadoGateway.conectado.value = false
                EstadoGateway.ultimoError.value = e.message ?: "Error de red"
            }
            actualizarNotificacion()
            tiempoHeartbeat += 1
            delay(INTERVALO_MS)  // ~5 s
        }
        // Reached only after the loop ends, in practice after the 401 break. Stopping the service
        // then runs onDestroy.
        stopSelf()
    }

    // Heartbeat a la nube: envía batería, internet, saldo y número de SIM, y revisa si hay versión nueva.
    @Throws(ApiException::class, IOException::class, JSONException::class)
    private fun enviarHeartbeat(base: String, token: String) {
        // Registering a null receiver for ACTION_BATTERY_CHANGED just returns the last sticky
        // battery intent, and nothing is left registered.
        val bat = ContextCompat.registerReceiver(
            this, null, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        val nivel = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val escala = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val cargando = (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // For example, level 45 on scale 50 gives 90. A missing level stays -1, so the server gets
        // -1 and not a made-up percentage.
        val porcentaje = if (nivel >= 0) nivel * 100 / escala else -1
        val info = Api.heartbeat(base, token, porcentaje, cargando, EstadoGateway.internet.value, EstadoGateway.saldo.value, EstadoGateway.numeroSim.value)
        // ¿Hay versión nueva?
        val nueva = info.ultimaVersion
        // The update flag is only ever set here, never cleared. The log line is written only the
        // first time, while the version and link are refreshed on every heartbeat.
        if (nueva != null && versionEsMayor(nueva, Api.VERSION_APP)) {
            if (!EstadoGateway.hayActualizacion.value) EstadoGateway.log("Nueva versión disponible: $nueva")
            EstadoGateway.versionNueva.value = nueva
            EstadoGateway.urlActualizacion.value = info.apkUrl ?: ""
            EstadoGateway.hayActualizacion.value = true
        }
    }

    // Compara dos versiones tipo "0.5" / "1.20": true si `nueva` es mayor que `actual`.
    private fun versionEsMayor(nueva: String, actual: String): Boolean {
        // Parts that are not numbers count as 0. "1.20" against "1.3" compares [1,20] with [1,3]
        // and returns true at the second part. "1.0" against "1" pads the shorter one with 0, so
        // they are equal and the result is false.
        val a = nueva.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = actual.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private var ultimoInternet = ""
    private fun tipoInternet(): String {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return "Desconocido"
        val red = cm.activeNetwork ?: return "Sin internet"
        val caps = cm.getNetworkCapabilities(red) ?: return "Sin internet"
        // VALIDATED is required as well as INTERNET, so a network with no working connection, such
        // as one behind a captive portal, is reported as "Sin internet".
        val hay = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (!hay) return "Sin internet"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Datos móviles"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Internet"
        }
    }

    // Detecta cambios de internet (caída, recuperación, WiFi ↔ datos) y los anota en el log.
    private fun revisarInternet() {
        val actual = tipoInternet()
        EstadoGateway.internet.value = actual
        if (actual != ultimoInternet) {
            when {
                actual == "Sin internet" -> EstadoGateway.log("Se perdió el internet")
                // An empty previous value counts as a recovery, so the first real reading after
                // startup is logged as internet restored.
                ultimoInternet == "Sin internet" || ultimoInternet == "" -> EstadoGateway.log("Internet restablecido ($actual)")
                else -> EstadoGateway.log("Internet cambió a $actual")
            }
            ultimoInternet = actual
        }
    }

    private fun construirNotificacion(): Notification {
        val modo = Prefs.modo(this)
        val internet = EstadoGateway.internet.value
        val texto = if (modo == "local") {
            // Uses the address saved at start-up and only looks it up again if it was never set.
            val ip = EstadoGateway.ipLocal.value ?: ServidorLocal.ipLocal() ?: "sin Wi-Fi"
            "API local $ip:${Prefs.PUERTO_LOCAL} · $internet"
        } else {
            val estado = if (EstadoGateway.conectado.value) "Conectado" else "Sin conexión"
            "Nube: $estado · $internet"
        }
        return NotificationCompat.Builder(this, CANAL)
            .setContentTitle("NextSend activo")
            .setContentText(texto)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setOngoing(true)
            .build()
    }

    private fun actualizarNotificacion() {
        try {
            // The same id 1 as startForeground, so this replaces the foreground notification.
            // Errors are ignored because a stale notification must not stop the loop.
            getSystemService(NotificationManager::class.java).notify(1, construirNotificacion())
        } catch (_: Exception) {}
    }

    private fun enviar(id: String, texto: String, numeros: List<String>, conReporte: Boolean) {
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // The text is split once and reused for every number. A short text gives a single part,
        // and that part is also the last one.
        val partes = sms.divideMessage(texto)
        for (numero in numeros) {
            try {
                reportar(id, "Processed", numero, null)
                val enviados = ArrayList<PendingIntent>()
                val entregados = ArrayList<PendingIntent>()
                for (i in partes.indices) {
                    // Only the last part's intents carry ultima=true, so the receiver counts and
                    // reports a recipient as sent or delivered once, however many parts there are.
                    val ultima = i == partes.size - 1
                    enviados.add(crearIntent(ACCION_ENVIADO, id, numero, ultima))
                    entregados.add(crearIntent(ACCION_ENTREGADO, id, numero, ultima))
                }
                // Delivery intents are passed only when a report was asked for. Otherwise the
                // framework sends no ENTREGADO broadcasts for this send.
                sms.sendMultipartTextMessage(numero, null, partes, enviados, if (conReporte) entregados else null)
                EstadoGateway.log("Enviando a $numero…")
            } catch (e: Exception) {
                EstadoGateway.fallidos.value += 1
                EstadoGateway.log("Error con $numero: ${e.message}")
                reportar(id, "Failed", numero, e.message)
            }
        }
    }

    private fun crearIntent(accion: String, id: String, numero: String, ultima: Boolean): PendingIntent {
        val intent = Intent(accion).setPackage(packageName).putExtra("id", id).putExtra("numero", numero).putExtra("ultima", ultima)
        return PendingIntent.getBroadcast(this, codigo.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The local record is always updated. The server is told only in cloud mode with a token, and
     * the network call runs on the scope so callers, including the broadcast receiver, do not
     * block on it.
     */
    private fun reportar(id: String, estado: String, numero: String, error: String?) {
        MensajesLocales.actualizar(id, numero, estado, error)
        if (Prefs.modo(this) != "nube") return
        val token = Prefs.token(this) ?: return
        val base = Prefs.servidor(this)
        scope.launch {
            try { Api.reportarEstado(base, token, id, estado, numero, error) } catch (_: Exception) {
                EstadoGateway.log("No se pudo reportar $estado")
            }
        }
    }

    private val receptor = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra("id") ?: return
            val numero = intent.getStringExtra("numero") ?: ""
            val ultima = intent.getBooleanExtra("ultima", true)
            when (intent.action) {
                // resultCode is the result the SMS framework set for this part. Any part that
                // fails is counted and reported as Failed, even when it is not the last one.
                ACCION_ENVIADO -> if (resultCode == Activity.RESULT_OK) {
                    if (ultima) { EstadoGateway.enviados.value += 1; EstadoGateway.log("Enviado a $numero"); reportar(id, "Sent", numero, null) }
                } else {
                    EstadoGateway.fallidos.value += 1; EstadoGateway.log("Falló $numero (código $resultCode)")
                    reportar(id, "Failed", numero, "Código de error $resultCode")
                }
                ACCION_ENTREGADO -> if (ultima) { EstadoGateway.entregados.value += 1; EstadoGateway.log("Entregado a $numero"); reportar(id, "Delivered", numero, null) }
            }
        }
    }

    /**
     * The loop and scope are cancelled first so no new sends or reports start. Then the server and
     * the executor are shut down. Unregistering may throw if registration never happened, so the
     * error is ignored.
     */
    override fun onDestroy() {
        bucle?.cancel()
        scope.cancel()
        servidorLocal?.detener()
        servidorLocal = null
        ejecutorEnvio.shutdownNow()
        try { unregisterReceiver(receptor) } catch (_: Exception) {}
        EstadoGateway.activo.value = false
        EstadoGateway.conectado.value = false
        EstadoGateway.log("Pasarela detenida")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CANAL = "pasarela"
        private const val ACCION_ENVIADO = "com.renveto.nextsend.ENVIADO"
        private const val ACCION_ENTREGADO = "com.renveto.nextsend.ENTREGADO"
        private const val INTERVALO_MS = 5_000L

        fun iniciar(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, GatewayService::class.java))
        }

        fun detener(context: Context) {
            context.stopService(Intent(context, GatewayService::class.java))
        }

        // Lee el número de teléfono de la SIM (si hay permiso) y el nombre del operador.
        @Suppress("DEPRECATION", "MissingPermission")
        fun leerNumeroSim(context: Context) {
            // The application context is used so the system services outlive a short-lived caller.
            val app = context.applicationContext
            val tm = app.getSystemService(TelephonyManager::class.java) ?: return
            val operador = try { tm.simOperatorName.orEmpty().trim() } catch (_: Exception) { "" }
            var numero = ""
            val permiso = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                android.Manifest.permission.READ_PHONE_NUMBERS else android.Manifest.permission.READ_PHONE_STATE
            if (ContextCompat.checkSelfPermission(app, permiso) == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val sm = app.getSystemService(SubscriptionManager::class.java)
                        // Only the default subscription is read. If that number is blank,
                        // line1Number is tried as a fallback, and errors leave the number empty.
                        val subId = SubscriptionManager.getDefaultSubscriptionId()
                        if (sm != null && subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                            numero = sm.getPhoneNumber(subId).orEmpty().trim()
                        }
                    }
                    if (numero.isBlank()) numero = tm.line1Number.orEmpty().trim()
                } catch (_: Exception) {}
            }
            // For example, a number and an operator give "number · operator". If both are missing
            // the stored value is empty, so an old value does not remain.
            EstadoGateway.numeroSim.value = when {
                numero.isNotBlank() && operador.isNotBlank() -> "$numero · $operador"
                numero.isNotBlank() -> numero
                operador.isNotBlank() -> operador
                else -> ""
            }
        }

        // Código USSD con el que se consulta el saldo.
        const val USSD_SALDO = "*122#"

        // Consulta el saldo/crédito por USSD y guarda el resultado en el estado.
        @Suppress("MissingPermission")
        fun consultarSaldo(context: Context) {
            val app = context.applicationContext
            // The SIM number is refreshed before each balance query, so the heartbeat carries both
            // values from the same moment.
            leerNumeroSim(app)
            // sendUssdRequest needs CALL_PHONE. Without it the query is skipped and only a log
            // line is written.
            if (ContextCompat.checkSelfPermission(app, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                EstadoGateway.log("Falta permiso de teléfono para consultar saldo"); return
            }
            val tm = app.getSystemService(TelephonyManager::class.java) ?: return
            EstadoGateway.log("Consultando saldo ($USSD_SALDO)…")
            try {
                // The answer arrives later, through the callback on the main looper, so saldo is
                // still the old value when this method returns.
                tm.sendUssdRequest(USSD_SALDO, object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager, request: String, response: CharSequence,
                    ) {
                        // Newlines are flattened so the reply fits on one line. The full text is
                        // stored, and only the log line is cut to 80 characters.
                        val texto = response.toString().trim().replace("\n", " ")
                        EstadoGateway.saldo.value = texto
                        EstadoGateway.log("Saldo: ${texto.take(80)}")
                    }
                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager, request: String, failureCode: Int,
                    ) {
                        EstadoGateway.log("No se pudo consultar el saldo (USSD falló)")
                    }
                }, Handler(Looper.getMainLooper()))
            } catch (e: Exception) {
                EstadoGateway.log("Error al consultar saldo: ${e.message}")
            }
        }
    }
}
