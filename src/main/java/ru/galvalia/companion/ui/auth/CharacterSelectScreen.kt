/*
 * Lists the characters available to the signed-in account and lets the user pick one.
 * CharacterSelectScreen reads the view model's Async state and shows a loading box, an error with
 * retry, an empty hint, or a list of cards. Refresh and retry both call vm.load(), and tapping a
 * card passes that character to vm.select. Logout is handed back to the caller. CharacterCard
 * draws one entry and marks master entries with accent colours.
 */
package ru.galvalia.companion.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.galvalia.companion.data.api.CharacterDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/** Выбор персонажа для аккаунта. */
@Composable
fun CharacterSelectScreen(
    username: String,
    onLogout: () -> Unit
) {
    // viewModel() returns one instance per owner, so the state survives recomposition. This screen
    // calls load only from button handlers, so any first fetch is left to the view model.
    val vm: CharacterSelectViewModel = viewModel()
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Выберите персонажа",
            color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Аккаунт: $username", color = AppColors.textSecondary, fontSize = 12.sp)

        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { vm.load() }) { Text("Обновить") }
            // The weighted spacer takes all free width, which pushes the logout button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onLogout) { Text("Выйти") }
        }

        // Binding the state to s lets each branch smart-cast it and read message or data directly.
        when (val s = vm.state) {
            is Async.Loading -> LoadingBox()
            is Async.Error -> ErrorBox(s.message) { vm.load() }
            is Async.Success -> {
                // An empty success gets an explanatory hint instead of a blank list.
                if (s.data.isEmpty()) EmptyBox(
                    "Нет доступных персонажей. Попросите мастера привязать ваш логин к персонажу и запустить проект."
                )
                else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // player_id keys keep card identity stable across reloads. LazyColumn requires
                    // the keys to be unique.
                    items(s.data, key = { it.player_id }) { ch ->
                        CharacterCard(ch) { vm.select(ch) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CharacterCard(character: CharacterDto, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (character.is_master) AppColors.accentBgSoft else AppColors.surface
        )
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name falls back to a role label. For example, a master with a blank name
                // shows "Мастер".
                Text(
                    character.character_name.ifBlank { if (character.is_master) "Мастер" else "Персонаж" },
                    modifier = Modifier.weight(1f),
                    color = if (character.is_master) AppColors.accent else AppColors.textPrimary,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                if (character.is_master)
                    Text("МАСТЕР", color = AppColors.accent,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // The project line is left out when the project name is blank.
            if (character.project_name.isNotBlank())
                Text(character.project_name, color = AppColors.textSecondary, fontSize = 12.sp)
        }
    }
}
