package ru.galvalia.companion.data.net

/**
 * Server address and session tokens, shared by the network code from a single
 * place.
 */
object ServerAuth {
    /** The server root ending with "/". */
    @Volatile
    var baseUrl: String = "https://server.example/"

    /** The character token; empty when unset. */
    @Volatile
    var characterToken: String = ""

    /** The user token for the account stream; empty when unset. */
    @Volatile
    var userToken: String = ""

    /** `<baseUrl>me/asset/<hash>`; `null` for a missing or blank hash. */
    fun assetUrl(imageHash: String?): String? =
        imageHash?.takeIf { it.isNotBlank() }?.let { "${baseUrl}me/asset/$it" }

    /** `<baseUrl>chat/asset/<hash>`; `null` for a missing or blank hash. */
    fun chatAssetUrl(imageHash: String?): String? =
        imageHash?.takeIf { it.isNotBlank() }?.let { "${baseUrl}chat/asset/$it" }

    private fun wsBase(): String =
        baseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    /** `ws(s)://…/ws/me?token=` for the character stream; blank when there is no token. */
    fun realtimeUrl(): String =
        if (characterToken.isBlank()) "" else "${wsBase()}ws/me?token=$characterToken"

    /** `ws(s)://…/ws/account?token=` for the user-token account stream; blank when there is no token. */
    fun accountRealtimeUrl(): String =
        if (userToken.isBlank()) "" else "${wsBase()}ws/account?token=$userToken"
}
