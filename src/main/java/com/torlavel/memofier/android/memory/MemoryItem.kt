/*
 * Draws one memory as a tappable card that starts collapsed and shows only the info text. Tapping
 * expands it to show the address, a decoded image and a Delete button. The image bytes are fetched
 * once per memory through the view model's getImage callbacks. They land in imageBitmap, so the
 * expanded view shows the picture only after a successful decode.
 */
package com.torlavel.memofier.android.memory

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.torlavel.memofier.db.Memory

@Composable
fun MemoryItem(memory: Memory, viewmodel : MemoryViewModel) {
    var showDialog by remember { mutableStateOf(false) }
    // Stays null until the success callback decodes the fetched bytes; remember keeps the decoded
    // bitmap across recompositions.
    var imageBitmap by remember { mutableStateOf<Bitmap?>(null) }


    // Keyed on memory, so the fetch runs on first composition and again whenever a different
    // memory is passed in.
    LaunchedEffect(memory){
        // An image id stored as the literal text "null" means there is no image to load
        if (memory.image_uuid != "null"){
            // A null id skips the fetch. The error callback discards the message, so a failed load
            // just leaves the image hidden. BitmapFactory returns null for undecodable bytes,
            // which also leaves no image.
            memory.image_uuid?.let {viewmodel.getImage(it,
                {success : ByteArray -> imageBitmap = BitmapFactory.decodeByteArray(success,0,success.size)},
                {error : String -> })
            }
        }
    }
    // Destructured into value and setter; every card starts collapsed, and the flag is kept only
    // while this item stays composed.
    val (open, setOpen) = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(start = 15.dp, top= 15.dp, end = 15.dp)
            .fillMaxWidth()
            .shadow(15.dp, RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.background)
            .clickable {
                // Each tap anywhere on the card flips between the collapsed and expanded layouts.
                setOpen(!open)
            }) {

        // When info is null, the collapsed card draws only its padded, shadowed background with no
        // text.
        if (!open) {
            memory.info?.let {
                Text(
                    "$it",
                    Modifier.padding(start = 15.dp, top= 10.dp, end = 15.dp, bottom = 10.dp)
                )
            }
        }
        else
            Column{
                memory.info?.let {
                    Text(
                        "$it",
                        Modifier.padding(start = 15.dp, top= 10.dp, end = 15.dp, bottom = 10.dp)
                    )
                }
                // Has no top padding because the info text above already ends with 10dp of bottom
                // padding.
                memory.address?.let {
                    Text(
                        "$it",
                        Modifier.padding( start = 15.dp, end = 15.dp, bottom = 10.dp)
                    )
                }
                // The image row appears only after a decode has succeeded; the !! below relies on
                // this check.
                if (imageBitmap != null){
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Equal weights on the spacers before and after the image center the 200dp
                        // picture horizontally in the full-width row.
                        Spacer(Modifier.weight(1f))
                        Image(
                            bitmap = imageBitmap!!.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .size(200.dp)
                                .clip(RoundedCornerShape(15.dp))
                        )
                        Spacer(Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Deletes immediately through the view model with no confirmation step. The 85dp
                // side padding narrows the full-width button toward the card's center.
                TextButton(
                    onClick = {
                        viewmodel.deleteMemory(memory)
                        showDialog = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 85.dp, end = 85.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) { Text("Delete") }
            }
    }
}
