package ru.galvalia.companion.ui.skills

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.galvalia.companion.ui.theme.AppColors

/** Иконка возврата к списку веток. */
internal val lambda1: @Composable () -> Unit =
    @Composable {
        // The AutoMirrored arrow flips in right-to-left layouts, and screen readers announce the
        // content description for this icon.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "К списку веток",
            tint = AppColors.textSecondary
        )
    }
