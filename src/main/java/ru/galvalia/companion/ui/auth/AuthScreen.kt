package ru.galvalia.companion.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.ui.theme.AppColors

/** Вход в аккаунт: адрес сервера, логин, пароль; «Войти» или «Регистрация». */
@Composable
fun AuthScreen() {
    val scope = rememberCoroutineScope()
    // The server address is what the user types; there is no built-in default.
    var server by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    // A successful call saves the session, and the session switch then leaves this screen.
    fun submit(register: Boolean) {
        busy = true
        error = null
        scope.launch {
            val result = if (register) Graph.repository.register(server, username, password)
            else Graph.repository.login(server, username, password)
            busy = false
            result.onFailure { error = it.message ?: "Не удалось войти" }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Галвалия", color = AppColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = server, onValueChange = { server = it },
            label = { Text("Сервер") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = username, onValueChange = { username = it },
            label = { Text("Логин") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = AppColors.error, fontSize = 13.sp) }
        val ready = !busy && server.isNotBlank() && username.isNotBlank() && password.isNotEmpty()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { submit(register = false) },
                enabled = ready,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent, contentColor = AppColors.accentOnText),
            ) { Text("Войти") }
            OutlinedButton(onClick = { submit(register = true) }, enabled = ready) { Text("Регистрация") }
        }
    }
}
