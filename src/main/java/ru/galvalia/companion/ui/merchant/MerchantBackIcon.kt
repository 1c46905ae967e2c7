/*
 * Stores a back-arrow icon as a composable lambda, ready to pass into any composable slot.
 */
package ru.galvalia.companion.ui.merchant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val merchantBackIcon: @Composable () -> Unit = @Composable {
    // The AutoMirrored icon flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Назад")
}
