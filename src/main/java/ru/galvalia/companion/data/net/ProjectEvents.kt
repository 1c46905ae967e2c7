package ru.galvalia.companion.data.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Server event for a catalog sync; may carry a list of domains. */
const val CATALOG_SYNCED = "catalog_synced"

/**
 * Projects a raw server message (a JSON object with an `"event"` field) into
 * the app's event names. Catalog events with a `"domains"` array become one
 * `catalog_synced:<domain>` event per non-blank domain; without the array the
 * bare `catalog_synced` is kept.
 *
 * @return the projected events; an empty list for non-JSON input or a missing
 *    or blank event.
 */
fun projectEvents(text: String): List<String> {
    // Non-JSON input or a non-object root, such as an array, yields no events.
    val envelope = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return emptyList()
    // An object or array under "event" counts as missing.
    val event = runCatching { envelope["event"]?.jsonPrimitive?.content }.getOrNull().orEmpty()
    if (event.isBlank()) return emptyList()
    if (event != CATALOG_SYNCED) return listOf(event)
    // No domains array: a bare "catalog_synced".
    val domains = (envelope["domains"] as? JsonArray) ?: return listOf(event)
    // Domains ["items", " ", 3] give catalog_synced:items and catalog_synced:3. Non-primitive
    // items are skipped, and an empty array gives no events at all.
    return domains.mapNotNull {
        runCatching { it.jsonPrimitive.content }.getOrNull()
    }
        .filter { it.isNotBlank() }
        .map { "$CATALOG_SYNCED:$it" }
}

/** The events an observer of the given catalog domains listens to: the bare event plus one per domain. */
fun catalog(vararg domains: String): Set<String> =
    setOf(CATALOG_SYNCED) + domains.map { "$CATALOG_SYNCED:$it" }
