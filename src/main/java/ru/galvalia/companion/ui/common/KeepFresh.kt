package ru.galvalia.companion.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Держит секции экрана свежими: видимы, пока экран показан и приложение на экране. */
@Composable
fun KeepFresh(sections: LiveSections) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(sections, owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> sections.onVisible()
                Lifecycle.Event.ON_STOP -> sections.onHidden()
                else -> Unit
            }
        }
        sections.onVisible()
        owner.lifecycle.addObserver(observer)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            sections.onHidden()
        }
    }
}
