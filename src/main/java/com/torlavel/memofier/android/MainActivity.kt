/*
 * Creates the memory view model over the app database and shows the memory list in a Material
 * theme. The list gets the dialog flag, the collected memories and the view model.
 */
package com.torlavel.memofier.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.torlavel.memofier.android.memory.MemoryListContent
import com.torlavel.memofier.android.memory.MemoryViewModel
import com.torlavel.memofier.db.DriverFactory
import com.torlavel.memofier.db.createDatabase

class MainActivity : ComponentActivity() {
    private val viewModel: MemoryViewModel by viewModels {
        viewModelFactory {
            // The factory passes the application context, not the activity, because the view model
            // outlives the activity across configuration changes.
            initializer { MemoryViewModel(createDatabase(DriverFactory(applicationContext)), applicationContext) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val showDialog = remember { mutableStateOf(false) }
                // Holds an empty list until the flow emits its first query result.
                val state = viewModel.memories.collectAsState(emptyList())
                Scaffold(content = MemoryListContent(this, showDialog, state, viewModel))
            }
        }
    }
}
