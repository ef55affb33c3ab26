package com.renveto.nextsend

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRadio::class, ShadowOperador::class])
class ModoLocalTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val base = "http://127.0.0.1:${Prefs.PUERTO_LOCAL}"
    /**
     * Built fresh in iniciar for every test and destroyed in detener.
     */
    private lateinit var servicio: ServiceController<GatewayService>

    @Before
    fun iniciar() {
        // The mode must be saved before the service is built, because the service reads it when it
        // starts.
        Prefs.guardarModo(app, "local")
        // create then startCommand run onCreate and onStartCommand with flags 0 and start id 1.
        servicio = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        // runCatching turns connection errors into false while the server is still binding, so the
        // wait keeps polling instead of failing.
        esperar("el servidor local responde") { runCatching { http("GET", "$base/health").first == 200 }.getOrDefault(false) }
    }

    @After
    fun detener() { servicio.destroy() }

    @Test
    fun primerPlanoYDetener() {
        val sombra = shadowOf(servicio.get())
        // The service must be in the foreground with notification id 1. Its text must start with
        // "API local" and contain ":8080", and activo must be true while the service runs.
        assertEquals(1, sombra.lastForegroundNotificationId)
        val texto = sombra.lastForegroundNotification.extras.getString("android.text")!!
        assertTrue(texto, texto.startsWith("API local") && texto.contains(":8080"))
        assertTrue(EstadoGateway.activo.value)
        // GatewayService.detener must issue a stop for this service class. activo is checked false
        // only after destroy has run the service's teardown.
        GatewayService.detener(app)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        servicio.destroy()
        assertFalse(EstadoGateway.activo.value)
    }

    @Test
    fun enviarYSeguirPorLaApiLocal() {
        // The local user and password from Prefs, joined with a colon, serve as the Basic
        // credentials for http.
        val cred = "${Prefs.usuarioLocal(app)}:${Prefs.claveLocal(app)}"
        assertTrue(http("GET", "$base/docs").second.contains("Enviar SMS"))
        ShadowRadio.todos.clear()
        val fallidos = EstadoGateway.fallidos.value
        val (codigo, cuerpo) = http("POST", "$base/message",
            """{"id":"m1","textMessage":{"text":"Hola"},"phoneNumbers":["8091110000","8092220000"]}""", cred)
        // One textMessage request with two numbers must give 202 and one single-part SMS per
        // number, in request order.
        assertEquals(cuerpo, 202, codigo)
        esperar("la radio recibe los dos SMS") { ShadowRadio.todos.size == 2 }
        assertEquals(listOf("8091110000", "8092220000"), ShadowRadio.todos.map { it.numero })
        assertEquals(listOf("Hola"), ShadowRadio.todos[0].partes)
        // Each call asks the API again for the current state of every recipient of m1.
        fun estados() = JSONObject(http("GET", "$base/message/m1", auth = cred).second).getJSONArray("recipients")
            .let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("state") } }
        // Recipients stay Processed until the radio reports back. Firing the send callbacks moves
        // both to Sent, and firing the delivery callbacks moves both to Delivered.
        assertEquals(listOf("Processed", "Processed"), estados())
        ShadowRadio.todos.forEach { ShadowRadio.disparar(it) }
        assertEquals(listOf("Sent", "Sent"), estados())
        ShadowRadio.todos.forEach { ShadowRadio.disparar(it, entregar = true) }
        assertEquals(listOf("Delivered", "Delivered"), estados())

        // /messages also accepts the flat message field. A generic-failure result on the third SMS
        // must mark m2 Failed, also through the /3rdparty/v1 path, and raise fallidos by exactly
        // one.
        http("POST", "$base/messages", """{"id":"m2","message":"Chao","phoneNumbers":["8093330000"]}""", cred)
        esperar("la radio recibe el tercer SMS") { ShadowRadio.todos.size == 3 }
        ShadowRadio.disparar(ShadowRadio.todos[2], SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        val m2 = JSONObject(http("GET", "$base/3rdparty/v1/messages/m2", auth = cred).second)
        assertEquals("Failed", m2.getString("state"))
        assertEquals(fallidos + 1, EstadoGateway.fallidos.value)

        val lista = JSONArray(http("GET", "$base/messages", auth = cred).second)
        // The list is newest first, so m2 comes before m1, and the log must record the delivery to
        // the second number.
        assertEquals(listOf("m2", "m1"), (0..1).map { lista.getJSONObject(it).getString("id") })
        assertTrue(http("GET", "$base/logs", auth = cred).second.contains("Entregado a 8092220000"))
    }

    @Test
    fun erroresDeLaApiLocal() {
        val cred = "${Prefs.usuarioLocal(app)}:${Prefs.claveLocal(app)}"
        val bueno = """{"id":"dup","message":"x","phoneNumbers":["1"]}"""
        // A wrong password and a missing Authorization header both give 401.
        assertEquals(401, http("POST", "$base/message", bueno, "sms:mala").first)
        assertEquals(401, http("GET", "$base/messages").first)
        // Invalid JSON, a missing message, missing phoneNumbers and a number that is only spaces
        // must each give 400.
        for (malo in listOf("{no es json", """{"phoneNumbers":["1"]}""", """{"message":"x"}""", """{"message":"x","phoneNumbers":[" "]}""")) {
            assertEquals(malo, 400, http("POST", "$base/message", malo, cred).first)
        }
        // Sending the same id twice gives 202 and then 409, and an id that does not exist gives
        // 404.
        assertEquals(202, http("POST", "$base/message", bueno, cred).first)
        assertEquals(409, http("POST", "$base/message", bueno, cred).first)
        assertEquals(404, http("GET", "$base/message/nada", auth = cred).first)
    }

    @Test
    fun reiniciarElServidorLocal() {
        val otro = "http://127.0.0.1:8081/health"
        fun responde() = runCatching { http("GET", otro).first == 200 }.getOrDefault(false)
        // A second ServidorLocal on its own port, apart from the server the service runs at base.
        val servidor = ServidorLocal(app) {}
        // Holding the port with a ServerSocket makes the first iniciar fail to bind. ultimoError
        // is cleared first so that an older error cannot satisfy the wait.
        val ocupado = ServerSocket(8081)
        EstadoGateway.ultimoError.value = null
        servidor.iniciar(8081)
        esperar("el error del puerto ocupado") { EstadoGateway.ultimoError.value != null }
        ocupado.close()
        // The same instance must start again after a failed bind and again after detener.
        servidor.iniciar(8081)
        esperar("el servidor tras liberar el puerto") { responde() }
        servidor.detener()
        // The restart waits until a fresh ServerSocket can bind the port, which proves that
        // detener released it.
        esperar("el puerto libre") { runCatching { ServerSocket(8081).close() }.isSuccess }
        servidor.iniciar(8081)
        esperar("el servidor tras detenerlo y reiniciarlo") { responde() }
        servidor.detener()
    }

    @Test
    fun saldoPorUssdYNumeroDeSim() {
        val tm = shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java))
        tm.setLine1Number("8095550000")
        tm.setSimOperatorName("Claro")
        // Without CALL_PHONE, consultarSaldo must only add the missing-permission notice as the
        // first registro entry and leave saldo at the placeholder set just before.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        EstadoGateway.saldo.value = "—"
        GatewayService.consultarSaldo(app)
        esperar("el aviso del permiso") { EstadoGateway.registro.value.first().endsWith("Falta permiso de teléfono para consultar saldo") }
        assertEquals("—", EstadoGateway.saldo.value)

        // With both permissions granted, the balance text is filled in and numeroSim joins the
        // line number and the operator name with a middle dot.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS)
        GatewayService.consultarSaldo(app)
        esperar("la respuesta del operador") { EstadoGateway.saldo.value == "Saldo: 50.00 Vence: 31/12" }
        assertEquals("8095550000 · Claro", EstadoGateway.numeroSim.value)
    }
}
