/*
 * Contract for values exposing a pending flag and text summary.
 */
package ru.galvalia.companion.data.api

interface Pendable {
    val pending: Boolean
    val summary: String
}
