/*
 * Builds the memory list screen as a content lambda that takes padding values. The screen has a
 * header row with an add button and a service control button, then a divider, then a lazy list of
 * memories read from state. Tapping add only sets showDialog. The next recomposition then shows
 * the add dialog and, while background location is not granted, asks for the requiredPermissions.
 * The result callback opens this app's settings page when location was granted only partly, and
 * dismissing the dialog clears showDialog.
 */
package com.torlavel.memofier.android.memory

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat.startActivity
import com.torlavel.memofier.android.R
import com.torlavel.memofier.db.Memory

/**
 * Returns the lambda instead of drawing directly, so the caller invokes it with its padding. Only
 * the top and bottom insets are used, with 20dp added at the bottom, and the sides get a fixed
 * 10dp.
 */
@Composable
fun MemoryListContent(
    context: Context,
    showDialog: MutableState<Boolean>,
    state: State<List<Memory>>,
    viewModel: MemoryViewModel
): @Composable (PaddingValues) -> Unit = { paddingValues: PaddingValues ->
    Box(
        Modifier
            .fillMaxSize()
            .padding(
                start = 10.dp,
                top = paddingValues.calculateTopPadding(),
                end = 10.dp,
                bottom = paddingValues.calculateBottomPadding() + 20.dp
            )
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 15.dp),
            ) {
                // The click changes only state. The permission request and the dialog appear from
                // the check on showDialog further down.
                Button(
                    onClick = { showDialog.value = true },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        contentColor = MaterialTheme.colorScheme.onBackground
                    )
                ) {
                    Icon(
                        painterResource(R.drawable.baseline_add_24),
                        contentDescription = "Add memory"
                    )
                }
                // The weighted spacer takes the free width, which pushes ServiceControlButton to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                ServiceControlButton(context)

            }

            HorizontalDivider(
                modifier = Modifier
                    .padding(start = 15.dp, end = 15.dp, top = 10.dp)
                    .fillMaxWidth()
            )

            LazyColumn(
                Modifier
                    .padding(bottom = 30.dp)
                    .fillMaxHeight(),
            ) {
                // MemoryListItem is called on each recomposition with the whole current list and
                // the view model, and it returns the per-item content.
                items(state.value,
                    itemContent = MemoryListItem(state.value, viewModel)
                )

            }
            Spacer(Modifier.weight(1f))
        }

        if (showDialog.value) {
            // The launcher is registered only while the dialog is shown. Its callback gets a map
            // from each requested permission to whether it was granted.
            val permissionsLauncher =
                rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
                    if (isGranted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                        // Fine location was granted but background location was not, so the app
                        // details settings for this package are opened.
                        if (isGranted[Manifest.permission.ACCESS_BACKGROUND_LOCATION] != true)
                            startActivity(
                                context,
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", "com.torlavel.memofier.android", null)
                                ),
                                null
                            )
                    } else if (isGranted[Manifest.permission.ACCESS_COARSE_LOCATION] == true)
                        // Coarse location was granted without fine location, so settings are
                        // opened as well. If neither was granted, nothing happens and the dialog
                        // still stays open.
                        startActivity(
                            context,
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", "com.torlavel.memofier.android", null)
                            ),
                            null
                        )
                }

            // Checked on every recomposition while the dialog is shown. LaunchedEffect(true)
            // launches the request once each time it enters composition, so each opening of the
            // dialog without background location asks again.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                LaunchedEffect(true) {
                    permissionsLauncher.launch(
                        requiredPermissions,
                    )
                }

            // The dialog is shown whatever the permission result, and a dismiss request sets
            // showDialog to false, which removes the dialog and the launcher.
            Dialog(
                onDismissRequest = { showDialog.value = false }
            ) {
                MemoryListDialogContent(
                    viewModel,
                    showDialog
                )
            }
        }
    }
}
