/*
 * Toggles MemoryService from a button whose label follows a local flag. rememberSaveable keeps the
 * flag when the activity is recreated.
 */
package com.torlavel.memofier.android.memory

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.torlavel.memofier.android.MemoryService

/** Starts the memory service, or stops it once started. */
@Composable
fun ServiceControlButton(context: Context) {
    // The flag counts only this button's clicks. It is never read from the service itself.
    var running by rememberSaveable { mutableStateOf(false) }
    Button(onClick = {
        val intent = Intent(context, MemoryService::class.java)
        if (running) context.stopService(intent) else ContextCompat.startForegroundService(context, intent)
        running = !running
    }) { Text(if (running) "Stop service" else "Start service") }
}
