/*
 * Builds the add-memory form: two text fields, an image picker and a Save button that hands the
 * inputs to the view model and closes the dialog. The form's state is held in remembered values.
 * It survives recomposition but starts empty each time the dialog enters composition again.
 */
package com.torlavel.memofier.android.memory

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The location permissions that the add dialog asks for. */
val requiredPermissions = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION
)

@Composable
fun MemoryListDialogContent(viewModel: MemoryViewModel, showDialog: MutableState<Boolean>) {
    val context = LocalContext.current
    var info by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<ByteArray?>(null) }
    // GetContent gives a null uri when the user cancels, which clears any earlier pick. Otherwise
    // the whole file is read into memory. A stream the resolver cannot open also leaves the image
    // null.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        image = uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
    }
    Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(info, { info = it }, label = { Text("Info") })
            OutlinedTextField(address, { address = it }, label = { Text("Address") })
            // The MIME filter limits the picker to images.
            TextButton(onClick = { imagePicker.launch("image/*") }) {
                Text(if (image == null) "Pick image" else "Image picked")
            }
            // The dialog closes before the insert finishes, since addMemory works in the
            // background. The list shows the new row once the table change reaches the memories
            // flow. Empty fields are saved as empty strings, not null.
            Button(onClick = {
                viewModel.addMemory(info, address, image)
                showDialog.value = false
            }) { Text("Save") }
        }
    }
}
