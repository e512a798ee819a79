package com.torlavel.memofier.android.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torlavel.memofier.db.Memory

/** The content of one row of the memory list, for LazyColumn's items. */
fun MemoryListItem(memories: List<Memory>, viewModel: MemoryViewModel): @Composable LazyItemScope.(Memory) -> Unit =
    { memory -> MemoryItem(memory, viewModel) }
