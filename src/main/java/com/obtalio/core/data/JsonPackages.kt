/*
 * Converts package collections to a JSON array string and back. Decoding keeps the stored order
 * and drops repeats.
 */
package com.obtalio.core.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Package-name lists as they are stored in a text column: a JSON array of strings. */
object JsonPackages {

    private val serializer = ListSerializer(String.serializer())

    fun encode(packages: Collection<String>): String = Json.encodeToString(serializer, packages.toList())

    /** The stored packages in their stored order; an unreadable value gives none. */
    fun decode(json: String): Set<String> =
        try {
            // LinkedHashSet keeps first-seen order, so ["a","b","a"] decodes to {a, b}.
            Json.decodeFromString(serializer, json).toCollection(LinkedHashSet())
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization's SerializationException extends IllegalArgumentException, so
            // malformed JSON or a non-string array lands here.
            emptySet()
        }
}
