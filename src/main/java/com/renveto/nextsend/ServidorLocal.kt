/*
 * Runs a small HTTP/1.1 server on a plain ServerSocket so that other machines on the network can
 * queue SMS messages and check on them. iniciar binds the port on its own thread and passes each
 * accepted connection to a pool of four workers. In each worker, atender parses the request line,
 * headers and body, enrutar picks the handler, and responder writes a single response before the
 * connection closes. The activo flag and the current socket are shared by the accept thread and
 * detener, and together they decide whether an accept failure is reported to EstadoGateway. New
 * messages are stored in MensajesLocales and then handed to alRecibir.
 */
package com.renveto.nextsend

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servidor HTTP local para enviar SMS desde otros equipos de la red local.
 * Autenticación Basic con el usuario y la clave de la pestaña API.
 *
 * Endpoints: GET / y /docs (documentación de la API),
 * GET /health, POST /message (y /messages, /3rdparty/v1/messages),
 * GET lo mismo y GET /message/{id}, GET /logs.
 */
class ServidorLocal(
    private val context: Context,
    private val alRecibir: (MensajeLocal) -> Unit,
) {
    @Volatile
    private var activo = false
    /**
     * Holds the socket of the latest iniciar, which the accept thread compares with its own to
     * tell whether a restart has replaced it.
     */
    @Volatile
    private var socket: ServerSocket? = null
    /**
     * With four workers, at most four connections are served at once, and further accepted sockets
     * wait in the pool's queue.
     */
    private var pool: ExecutorService = Executors.newFixedThreadPool(4)

    /**
     * Returns at once, because binding happens on the new thread, so a port that is already in use
     * shows up in EstadoGateway rather than as an exception to the caller.
     */
    fun iniciar(puerto: Int) {
        if (activo) return
        // detener shuts the pool down for good, so a restart needs a new one.
        if (pool.isShutdown) pool = Executors.newFixedThreadPool(4)
        // The socket is stored before the thread starts, so a detener that comes at once closes it.
        // It is stored before activo is set, so the loop of an earlier run never sees activo with
        // its own socket still current.
        val sockServidor = ServerSocket()
        socket = sockServidor
        activo = true
        thread(name = "nextsend-servidor") {
            try {
                sockServidor.apply {
                    reuseAddress = true
                    // reuseAddress is set before bind, where it takes effect. It lets a restart
                    // rebind a port whose old connections are still closing. The address covers
                    // every interface.
                    bind(InetSocketAddress(puerto))
                }
                // conectado becomes true only after bind succeeds.
                EstadoGateway.conectado.value = true
                EstadoGateway.ultimoError.value = null
                EstadoGateway.log("Servidor local activo en el puerto $puerto")
                while (activo) {
                    // Blocks until a client connects or detener closes the socket.
                    val cliente = sockServidor.accept()
                    // If the pool rejects the task because detener shut it down, no worker owns
                    // the client, so it is closed here. The rethrow leaves the loop through the
                    // catch.
                    try { pool.execute { atender(cliente) } } catch (e: Exception) { cliente.close(); throw e }
                }
            } catch (e: Exception) {
                // detener closes the socket, which makes accept throw. With activo already false, or
                // with a newer socket from a restart, that expected exception is not reported as an
                // error. Otherwise the server has stopped, and activo goes back to false so that
                // iniciar can start it again.
                if (activo && socket === sockServidor) {
                    activo = false
                    EstadoGateway.conectado.value = false
                    EstadoGateway.ultimoError.value = e.message
                    EstadoGateway.log("Error en servidor local: ${e.message}")
                }
            } finally {
                // Runs on every exit path, and closing a socket that is already closed has no
                // effect.
                sockServidor.close()
            }
        }
    }

    /**
     * activo is cleared first so the accept thread's catch treats the failure as a requested stop.
     * Closing the socket is what unblocks accept. shutdownNow then interrupts the running workers.
     */
    fun detener() {
        activo = false
        try {
            // A failure while closing is ignored, since the server is stopping anyway.
            socket?.close()
        } catch (e: Exception) {
        }
        pool.shutdownNow()
        EstadoGateway.conectado.value = false
    }

    /**
     * tipo defaults to JSON, and responder appends the UTF-8 charset to whichever type is used.
     */
    private data class Respuesta(val codigo: Int, val cuerpo: String, val tipo: String = "application/json")

    /**
     * Builds a body such as {"error":404,"message":"Ruta no encontrada"}.
     */
    private fun error(codigo: Int, mensaje: String) =
        Respuesta(codigo, JSONObject().put("error", codigo).put("message", mensaje).toString())

    // -- HTTP ---------------------------------------------------------------

    private fun atender(cliente: Socket) {
        try {
            // use closes the socket after exactly one response, which matches the Connection:
            // close header. A read that stalls for more than 10 s throws, and the outer catch
            // drops the connection.
            cliente.use { socket ->
                socket.soTimeout = 10000
                val entrada = BufferedInputStream(socket.getInputStream())
                // A client that closes before sending any byte gets no response.
                val lineaInicial = leerLinea(entrada) ?: return
                val partes = lineaInicial.split(" ")
                if (partes.size < 2) return
                val metodo = partes[0].uppercase()
                // Drops the query and trailing slashes. For example, "/message/ab/?x=1" becomes
                // "/message/ab", while "/" trims to "" and is restored to "/".
                val ruta = partes[1].substringBefore("?").trimEnd('/').ifEmpty { "/" }

                // Header names are lowercased so lookups match any case. A repeated header keeps
                // its last value, and lines with no colon or a leading colon are skipped.
                val cabeceras = mutableMapOf<String, String>()
                while (true) {
                    val linea = leerLinea(entrada) ?: break
                    if (linea.isEmpty()) break
                    val sep = linea.indexOf(':')
                    if (sep > 0) {
                        cabeceras[linea.substring(0, sep).trim().lowercase()] =
                            linea.substring(sep + 1).trim()
                    }
                }
                // A missing or non-numeric Content-Length means no body. A negative length becomes
                // 0, and longer bodies are cut at 1,000,000 bytes.
                val largo = cabeceras["content-length"]?.toIntOrNull() ?: 0
                val cuerpoBytes = ByteArray(largo.coerceIn(0, 1_000_000))
                var leido = 0
                // Loops because read may return fewer bytes than asked. At end of stream, the body
                // is whatever has arrived so far.
                while (leido < cuerpoBytes.size) {
                    val n = entrada.read(cuerpoBytes, leido, cuerpoBytes.size - leido)
                    if (n < 0) break
                    leido += n
                }
                // Content-Length counts bytes, so a character such as "ñ" uses two of them.
                val cuerpo = String(cuerpoBytes, 0, leido, Charsets.UTF_8)

                responder(socket, enrutar(metodo, ruta, cabeceras, cuerpo))
            }
        } catch (e: Exception) {
            // Conexión fallida o cortada por el cliente: se descarta.
        }
    }

    /**
     * OPTIONS, the docs and /health are checked before authentication and work without
     * credentials. Because of this order, an unauthenticated request to an unknown path gets 401,
     * not 404.
     */
    private fun enrutar(
        metodo: String,
        ruta: String,
        cabeceras: Map<String, String>,
        cuerpo: String,
    ): Respuesta {
        // Answers any path, and the CORS headers from responder let a browser's preflight pass.
        if (metodo == "OPTIONS") return Respuesta(204, "")

        // Página de documentación integrada (sin autenticación: es estática).
        if (metodo == "GET" && (ruta == "/" || ruta == "/docs")) {
            return Respuesta(200, DOCS, "text/html")
        }

        if (metodo == "GET" && ruta == "/health") {
            return Respuesta(200, JSONObject().put("status", "pass").put("version", Api.VERSION_APP).toString())
        }

        if (!autorizado(cabeceras["authorization"])) {
            return error(401, "Usuario o contraseña incorrectos")
        }

        // The three paths are aliases for the same collection.
        val rutasEnvio = setOf("/message", "/messages", "/3rdparty/v1/messages")

        if (metodo == "POST" && ruta in rutasEnvio) {
            return crearMensaje(cuerpo)
        }

        if (metodo == "GET" && ruta in rutasEnvio) {
            val arr = JSONArray()
            // Takes the first 50 entries in the list's own order and fetches each full record by
            // id, skipping any id that no longer resolves.
            MensajesLocales.lista.value.take(50).forEach { resumen ->
                MensajesLocales.obtener(resumen.id)?.let { arr.put(MensajesLocales.aJson(it)) }
            }
            return Respuesta(200, arr.toString())
        }

        if (metodo == "GET" && ruta == "/logs") {
            return Respuesta(200, JSONArray(EstadoGateway.registro.value).toString())
        }

        // The id segment accepts the same characters crearMensaje keeps. For example,
        // "/messages/ab-1" yields "ab-1", while "/message/a.b" does not match and ends as 404.
        val matchId = Regex("^/(?:message|messages|3rdparty/v1/messages)/([A-Za-z0-9_-]+)$").find(ruta)
        if (metodo == "GET" && matchId != null) {
            val mensaje = MensajesLocales.obtener(matchId.groupValues[1])
                ?: return error(404, "Mensaje no encontrado")
            return Respuesta(200, MensajesLocales.aJson(mensaje).toString())
        }

        return error(404, "Ruta no encontrada")
    }

    /**
     * The scheme is matched ignoring case, and the rest is trimmed and Base64-decoded. The result
     * must equal usuario:clave exactly, so with user "admin" and key "1234" only the decoded text
     * "admin:1234" passes.
     */
    private fun autorizado(cabecera: String?): Boolean {
        if (cabecera == null || !cabecera.startsWith("Basic ", ignoreCase = true)) return false
        // Malformed Base64 throws and counts as unauthorized. Prefs are read on each request, so
        // changed credentials apply without a restart.
        return try {
            val decodificado = String(
                Base64.getDecoder().decode(cabecera.substring(6).trim()),
                Charsets.UTF_8,
            )
            decodificado == "${Prefs.usuarioLocal(context)}:${Prefs.claveLocal(context)}"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Validates in order: parseable JSON, non-blank text, a phoneNumbers array, then at least one
     * usable number. The first failure decides the 400 message.
     */
    private fun crearMensaje(cuerpo: String): Respuesta {
        val json = try {
            JSONObject(cuerpo)
        } catch (e: Exception) {
            return error(400, "JSON inválido")
        }
        // Uses textMessage.text, and falls back to a top-level "message" when that is missing or
        // blank.
        val texto = json.optJSONObject("textMessage")?.optString("text")
            ?.takeIf { it.isNotBlank() } ?: json.optString("message", "")
        if (texto.isBlank()) return error(400, "Falta el texto del mensaje")

        // The value must be a JSON array, so a single string here also gets this 400.
        val telefonosJson = json.optJSONArray("phoneNumbers") ?: return error(400, "Falta phoneNumbers")
        // Entries are converted to strings and trimmed, and empty ones are dropped, so [" 809 ",
        // ""] gives ["809"].
        val telefonos = (0 until telefonosJson.length())
            .map { telefonosJson.optString(it).trim() }
            .filter { it.isNotEmpty() }
        if (telefonos.isEmpty()) return error(400, "phoneNumbers está vacío")

        // Keeps only ASCII letters, digits, '-' and '_' (what the GET /message/{id} route accepts),
        // up to 64 characters, so "ab c!1" becomes "abc1". When nothing is left, the id is the
        // first 21 of the 32 hex digits of a random UUID.
        val idPedido = json.optString("id", "")
            .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
            .take(64)
            .ifEmpty { UUID.randomUUID().toString().replace("-", "").take(21) }
        // The check and the store are one step, so two requests with the same id can't both pass.
        val mensaje: MensajeLocal
        synchronized(MensajesLocales) {
            if (MensajesLocales.obtener(idPedido) != null) {
                return error(409, "Ya existe un mensaje con ese id")
            }

            // withDeliveryReport is true when the field is absent, and origen marks messages that
            // came through this server.
            mensaje = MensajeLocal(
                id = idPedido,
                texto = texto,
                destinatarios = telefonos.map { Destinatario(it) },
                conReporte = json.optBoolean("withDeliveryReport", true),
                origen = "local",
            )
            MensajesLocales.agregar(mensaje)
        }
        // The log and the callback run outside the lock, so a slow alRecibir does not hold up
        // other requests' id checks.
        EstadoGateway.log("Recibido por API local: ${telefonos.size} destinatario(s)")
        alRecibir(mensaje)

        // The 202 reflects that the message has only been queued at this point.
        return Respuesta(202, MensajesLocales.aJson(mensaje).toString())
    }

    private fun responder(socket: Socket, respuesta: Respuesta) {
        // Content-Length must count UTF-8 bytes rather than characters, so the body is encoded
        // before the headers are built.
        val cuerpoBytes = respuesta.cuerpo.toByteArray(Charsets.UTF_8)
        // Codes not listed here still go out, but with the reason phrase "Error".
        val razon = when (respuesta.codigo) {
            200 -> "OK"
            202 -> "Accepted"
            204 -> "No Content"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            404 -> "Not Found"
            409 -> "Conflict"
            else -> "Error"
        }
        val cabeceras = buildString {
            append("HTTP/1.1 ${respuesta.codigo} $razon\r\n")
            append("Content-Type: ${respuesta.tipo}; charset=utf-8\r\n")
            append("Content-Length: ${cuerpoBytes.size}\r\n")
            append("Access-Control-Allow-Origin: *\r\n")
            append("Access-Control-Allow-Headers: Content-Type, Authorization\r\n")
            append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n")
            append("Connection: close\r\n")
            // Sent only on 401, so a browser opens its login prompt.
            if (respuesta.codigo == 401) append("WWW-Authenticate: Basic realm=\"NextSend\"\r\n")
            append("\r\n")
        }
        socket.getOutputStream().apply {
            write(cabeceras.toByteArray(Charsets.UTF_8))
            write(cuerpoBytes)
            flush()
        }
    }

    /**
     * Reads byte by byte, which is fine because the BufferedInputStream supplies the bytes. CR is
     * dropped and LF ends the line. It returns null only when the stream ends before any byte. A
     * line longer than 8192 bytes is cut, and the rest is read as the next line.
     */
    private fun leerLinea(entrada: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = entrada.read()
            // At end of stream, a partial last line is still returned.
            if (b == -1) return if (buffer.size() == 0) null else buffer.toString("UTF-8")
            if (b == '\n'.code) break
            if (b != '\r'.code) buffer.write(b)
            if (buffer.size() > 8192) break
        }
        return buffer.toString("UTF-8")
    }

    companion object {
        /**
         * The sort is stable and puts interfaces whose names start with "wlan" first. The result
         * is the first IPv4 site-local address, such as 192.168.x.x, on an interface that is up
         * and not loopback. It is null when there is none or when the lookup throws.
         */
        fun ipLocal(): String? = try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
                ?.filter { it.isUp && !it.isLoopback }
                ?.flatMap { it.inetAddresses.toList() }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }

        // Documentación de la API servida en "/" y "/docs".
        private val DOCS = """
<!doctype html>
<html lang="es">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>NextSend · API local</title>
<style>
body{margin:0;font-family:system-ui,sans-serif;background:#F3F6FB;color:#1E293B;padding:16px}
.w{max-width:760px;margin:0 auto}
.h{background:linear-gradient(90deg,#2563EB,#4F8DF7);color:#fff;border-radius:20px;padding:20px;margin-bottom:16px}
.c{background:#fff;border-radius:16px;padding:16px;margin-bottom:12px;box-shadow:0 4px 14px rgba(15,23,42,.06)}
code,pre{background:#F1F5F9;border-radius:8px;padding:2px 6px;font-size:13px}
pre{padding:12px;overflow:auto;white-space:pre-wrap}
.m{display:inline-block;font-weight:700;color:#fff;border-radius:6px;padding:2px 8px;margin-right:6px;font-size:12px}
.post{background:#22C55E}.get{background:#2563EB}
input,textarea{width:100%;box-sizing:border-box;padding:10px 12px;border:1px solid #E2E8F0;border-radius:12px;background:#F8FAFC;font:inherit;margin-bottom:8px}
button{border:0;border-radius:12px;padding:12px 18px;color:#fff;background:linear-gradient(90deg,#2563EB,#4F8DF7);font:inherit;font-weight:700;cursor:pointer}
</style>
</head>
<body>
<div class="w">
<div class="h"><h1 style="margin:0">NextSend · API local</h1>
<div>Autenticación Basic con el usuario y contraseña que muestra la app en la pestaña API.</div></div>

<div class="c"><h3 style="margin-top:0">Probar envío</h3>
<input id="u" placeholder="Usuario">
<input id="p" placeholder="Contraseña">
<input id="n" placeholder="Número (ej. 8091234567)">
<textarea id="t" rows="3" placeholder="Mensaje"></textarea>
<button onclick="enviar()">Enviar SMS</button>
<pre id="r">Aquí verás la respuesta</pre></div>

<div class="c"><span class="m post">POST</span><code>/message</code>
<p>Envía un SMS. Campos: <code>textMessage.text</code>, <code>phoneNumbers</code>; opcionales <code>id</code> y <code>withDeliveryReport</code>. Responde 202 con el id y el estado.</p>
<pre>curl -X POST -u USUARIO:CLAVE \
  -H "Content-Type: application/json" \
  -d '{"textMessage":{"text":"Hola"},"phoneNumbers":["8091234567"]}' \
  http://IP_DEL_TELEFONO:8080/message</pre></div>

<div class="c"><span class="m get">GET</span><code>/message/{id}</code>
<p>Estado del mensaje (Pending, Processed, Sent, Delivered o Failed) con la hora de cada paso.</p></div>

<div class="c"><span class="m get">GET</span><code>/messages</code><p>Últimos 50 mensajes.</p></div>
<div class="c"><span class="m get">GET</span><code>/logs</code><p>Registro de actividad del teléfono.</p></div>
<div class="c"><span class="m get">GET</span><code>/health</code><p>Comprueba que el servidor está activo (sin autenticación).</p></div>
</div>
<script>
function enviar(){
  var cab={'Content-Type':'application/json','Authorization':'Basic '+btoa(u.value+':'+p.value)};
  var cuerpo=JSON.stringify({textMessage:{text:t.value},phoneNumbers:[n.value]});
  fetch('/message',{method:'POST',headers:cab,body:cuerpo})
    .then(function(x){return x.text()})
    .then(function(x){r.textContent=x})
    .catch(function(e){r.textContent='Error: '+e});
}
</script>
</body>
</html>""".trimIndent()
    }
}
