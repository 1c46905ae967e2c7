package ru.galvalia.companion.data.api

/**
 * Pure decision: which session wall to announce for a request path. Login and register
 * calls yield null; `me` and `me/...` map to the character wall, everything else to the
 * account wall.
 */
internal fun expiredKind(path: String): Expired? {
    // Slashes are trimmed from both ends, so "/me/" equals "me".
    val p = path.trim('/')
    if (p.startsWith("auth/login") || p.startsWith("auth/register")) return null
    // A path like "mex" still gets the account wall.
    return if (p == "me" || p.startsWith("me/")) Expired.CHARACTER else Expired.ACCOUNT
}
