package ru.galvalia.companion

import androidx.compose.runtime.Composable

/** Корень UI: тема → поверхность → переключатель сессии. */
@Composable
fun AppRoot() {
    AppRootParts.themedRoot()
}
