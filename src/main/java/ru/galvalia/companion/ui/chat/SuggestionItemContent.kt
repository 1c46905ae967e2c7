package ru.galvalia.companion.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tapping a suggestion appends it to the current input. For example, "hi" plus "!" gives "hi!".
 */
fun suggestionItemContent(
    items: List<String>,
    input: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val text = items[index]
    val shape = RoundedCornerShape(8.dp)
    val clickHandler: () -> Unit = remember(text) { { input.value = input.value + text } }
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .clickable(onClick = clickHandler)
            .padding(4.dp),
        fontSize = 24.sp,
    )
}
