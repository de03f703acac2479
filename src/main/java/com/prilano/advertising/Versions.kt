package com.prilano.advertising

/** The library's dependencies and their versions, from BuildConfig. */
internal fun loadDependencyVersions(): Map<String, String> = BuildConfig.DEPENDENCY_VERSIONS

/** The library's name and version, from BuildConfig. */
internal fun loadVersion(): Pair<String, String> = Pair(BuildConfig.LIBRARY_PACKAGE_NAME, BuildConfig.VERSION_NAME)
