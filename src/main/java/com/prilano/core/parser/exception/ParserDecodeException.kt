package com.prilano.core.parser.exception

/** A Parser could not decode its input; cause says why. */
class ParserDecodeException(cause: Throwable) : Exception(cause)
