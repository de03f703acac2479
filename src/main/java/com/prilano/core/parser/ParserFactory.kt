package com.prilano.core.parser

import com.prilano.core.parser.exception.ParserDecodeException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

object ParserFactory {
    /** A JSON parser that skips keys the target type does not declare. */
    fun getJsonParser(): Parser = JsonParser

    private object JsonParser : Parser {
        private val json = Json { ignoreUnknownKeys = true }

        // SerializationException is an IllegalArgumentException.
        override fun <T> decode(deserializer: DeserializationStrategy<T>, string: String): T = try {
            json.decodeFromString(deserializer, string)
        } catch (e: IllegalArgumentException) {
            throw ParserDecodeException(e)
        }
    }
}
