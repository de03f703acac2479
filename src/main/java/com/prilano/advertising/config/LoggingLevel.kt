package com.prilano.advertising.config

/** Ordered from most to least verbose: AdLogger passes the levels at or after the configured one. */
enum class LoggingLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, NONE }
