/*
 * Two-constant enum; CHARACTER has ordinal 0 and ACCOUNT ordinal 1, following declaration order.
 */
package ru.galvalia.companion.data.api

enum class Expired { CHARACTER, ACCOUNT }
