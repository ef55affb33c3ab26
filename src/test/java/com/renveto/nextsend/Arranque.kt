package com.renveto.nextsend

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * El arranque de la app aquí, donde Robolectric hace de Android: abre MainActivity como el lanzador
 * y guarda la pantalla en target/pantalla.png. No es una prueba: solo corre con -Dtest=Arranque.
 * Propiedades: nextsend.modo y nextsend.servidor se guardan en Prefs antes de abrir la app;
 * nextsend.segundos > 0 pulsa "Iniciar pasarela", arranca el servicio que pide (la parte de Android)
 * y lo deja correr esos segundos, con la radio confirmando el envío y la entrega de cada SMS;
 * nextsend.pestana abre esa pestaña antes de guardar la pantalla.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowRadio::class])
class Arranque {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun abrir() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        System.getProperty("nextsend.modo")?.let { Prefs.guardarModo(app, it) }
        System.getProperty("nextsend.servidor")?.let { Prefs.guardarServidor(app, it) }
        ActivityScenario.launch(MainActivity::class.java).use {
            val segundos = System.getProperty("nextsend.segundos")?.toInt() ?: 0
            if (segundos > 0) {
                rule.onNodeWithText("Iniciar pasarela").performClick()
                val servicio = Robolectric.buildService(GatewayService::class.java, shadowOf(app).nextStartedService)
                    .create().startCommand(0, 1)
                println("Pasarela iniciada por $segundos s; API local: http://127.0.0.1:${Prefs.PUERTO_LOCAL}, " +
                    "usuario ${Prefs.usuarioLocal(app)}, contraseña ${Prefs.claveLocal(app)}")
                var vistos = 0
                val porEntregar = mutableListOf<ShadowRadio.Sms>()
                val fin = System.currentTimeMillis() + segundos * 1000L
                while (System.currentTimeMillis() < fin) {
                    rule.waitForIdle()
                    // Cada SMS se entrega una vuelta después de enviarse.
                    porEntregar.forEach { ShadowRadio.disparar(it, entregar = true) }
                    porEntregar.clear()
                    while (vistos < ShadowRadio.todos.size) {
                        ShadowRadio.todos[vistos++].also { ShadowRadio.disparar(it); porEntregar.add(it) }
                    }
                    Thread.sleep(500)
                }
                guardar()
                servicio.destroy()
            } else guardar()
        }
    }

    private fun guardar() {
        System.getProperty("nextsend.pestana")?.let { rule.onNodeWithText(it).performClick() }
        val png = File("target/pantalla.png")
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${png.absolutePath}")
    }
}
