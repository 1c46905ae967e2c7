package ru.galvalia.companion

import androidx.compose.runtime.Composable

/** Корень UI: тема → поверхность → переключатель сессии. */
@Composable
fun AppRoot() {
    ComposableSingletonsMainActivityKt.lambda_3()
}
