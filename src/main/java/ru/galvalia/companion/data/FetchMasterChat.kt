/*
 * Suspending shorthand that returns the MasterChatDto from GalvaliaApi.masterChat.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.MasterChatDto

internal suspend fun GalvaliaApi.fetchMasterChat(): MasterChatDto = masterChat()
