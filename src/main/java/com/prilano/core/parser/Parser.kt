package com.prilano.core.parser

import com.prilano.core.parser.exception.ParserDecodeException
import kotlinx.serialization.DeserializationStrategy

interface Parser {
    /** Decodes string with deserializer; input it cannot decode throws ParserDecodeException. */
    @Throws(ParserDecodeException::class)
    fun <T> decode(deserializer: DeserializationStrategy<T>, string: String): T
}
