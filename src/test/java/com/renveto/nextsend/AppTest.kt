package com.renveto.nextsend

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ServidorNube

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCamara::class])
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun clic(texto: String) = rule.onNode(hasText(texto) and hasClickAction()).performClick()
    private fun ver(texto: String, parte: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun elegirYCambiarModo() {
        ver("¿Cómo usarás NextSend?")
        clic("Local")
        assertEquals("local", Prefs.modo(app))
        ver("Modo local")
        clic("Cambiar a modo nube")
        ver("Modo nube")
        assertEquals("nube", Prefs.modo(app))
    }

    @Test
    fun iniciarYDetenerPasarela() {
        clic("Local")
        clic("Iniciar pasarela")
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        EstadoGateway.activo.value = true
        ver("Detener pasarela")
        clic("Detener pasarela")
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        EstadoGateway.activo.value = false
    }

    @Test
    fun pestanaApiYRegenerarClave() {
        clic("Local")
        clic("API")
        val antes = Prefs.claveLocal(app)
        ver(antes)
        rule.onNodeWithText(Prefs.usuarioLocal(app)).assertExists()
        clic("Regenerar contraseña")
        assertNotEquals(antes, Prefs.claveLocal(app))
        ver(Prefs.claveLocal(app))
    }

    @Test
    fun iniciarSesionEnLaNube() {
        val nube = ServidorNube(0, mapOf("ana@example.com" to "secreto"), "0.5", "")
        try {
            clic("Nube")
            clic("Cuenta")
            clic("Iniciar sesión")
            val campos = rule.onAllNodes(hasSetTextAction())
            campos[0].performTextReplacement(nube.url)
            campos[1].performTextReplacement("ana@example.com")
            campos[2].performTextReplacement("mala")
            clic("Iniciar sesión")
            ver("Email o contraseña incorrectos")
            campos[2].performTextReplacement("secreto")
            clic("Iniciar sesión")
            ver("Cerrar sesión")
            assertEquals(nube.url, Prefs.servidor(app))
            assertEquals(nube.dispositivos.single().token, Prefs.token(app))
            clic("Iniciar sesión")
            ver("Email")
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            ver("Vincular con QR")
        } finally { nube.detener() }
    }

    @Test
    fun mensajesRegistroYCuenta() {
        MensajesLocales.agregar(MensajeLocal("ui1", "Texto de prueba", listOf(Destinatario("8097770000")), true, "local"))
        MensajesLocales.actualizar("ui1", "8097770000", "Sent", null)
        EstadoGateway.log("Línea de prueba")
        Prefs.guardarNube(app, Api.Identidad("tok", "disp-1", "usuario1", "clave1", "ana@example.com"))
        clic("Nube")
        clic("Mensajes")
        ver("Texto de prueba")
        ver("8097770000: Sent")
        clic("Registro")
        ver("Línea de prueba", parte = true)
        clic("Cuenta")
        ver("ana@example.com")
        ver("disp-1")
        ver("usuario1")
        clic("Cerrar sesión")
        ver("sin cuenta")
        assertNull(Prefs.email(app))
    }

    @Test
    fun avisoDeActualizacion() {
        clic("Local")
        EstadoGateway.versionNueva.value = "0.7"
        EstadoGateway.urlActualizacion.value = "http://127.0.0.1/nextsend-0.7.apk"
        EstadoGateway.hayActualizacion.value = true
        try {
            ver("Nueva versión 0.7 disponible")
            clic("Descargar actualización")
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/nextsend-0.7.apk", intent.action to intent.dataString)
        } finally { EstadoGateway.hayActualizacion.value = false }
    }

    @Test
    fun vincularConQr() {
        val nube = ServidorNube(0, mapOf("ana@example.com" to "secreto"), "0.5", "")
        try {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            clic("Nube")
            clic("Cuenta")
            clic("Vincular con QR")
            rule.waitUntil(5_000) { ShadowCamara.ultima != null }
            fun mostrar(qr: String) {
                val ancho = 640
                val alto = 480
                val cuadro = ByteArray(ancho * alto * 3 / 2) { -1 }
                val m = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 400, 400)
                for (y in 0 until 400) for (x in 0 until 400) if (m[x, y]) cuadro[(y + 40) * ancho + x + 120] = 0
                rule.runOnUiThread { ShadowCamara.ultima!!.invokePreviewCallback(cuadro) }
            }
            mostrar("http://example.org")
            ver("Ese QR no es el de NextSend", parte = true)
            mostrar("${nube.url}/gateway#link=${nube.url}|codigo-ajeno")
            ver("Código de vinculación inválido o vencido")
            mostrar("${nube.url}/gateway#link=${nube.url}|${nube.codigos.keys.single()}")
            ver("¡Vinculado!", parte = true)
            assertEquals(nube.url to "nube", Prefs.servidor(app) to Prefs.modo(app))
            assertNotNull(Prefs.token(app))
            ver("Vincular con QR")
        } finally { nube.detener() }
    }
}
