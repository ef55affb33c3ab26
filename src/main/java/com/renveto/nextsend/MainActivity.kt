/*
 * Single activity that makes the window edge-to-edge with transparent system bars, then shows the
 * Compose App() inside a MaterialTheme.
 */
package com.renveto.nextsend

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Modo edge-to-edge: barra de estado transparente con iconos oscuros.
        enableEdgeToEdge(SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { App() } }
    }
}
