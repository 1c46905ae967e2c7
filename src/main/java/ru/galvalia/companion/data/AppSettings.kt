/*
 * Process-wide flags; @Volatile makes a write on one thread visible to readers on others.
 */
package ru.galvalia.companion.data

// процессный кэш настроек
object AppSettings {
    @Volatile var betaChannelEnabled: Boolean = false
    @Volatile var imageCacheEnabled: Boolean = true
}
