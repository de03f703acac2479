package com.prilano.core.http.exception

/** HttpClient.Options.Builder.build() refused its values; cause says why. */
class HttpClientOptionsBuilderException(cause: Throwable) : Exception(cause)

/** HttpRequest.Builder refused a value or could not build the request; cause says why. */
class HttpRequestBuilderException(cause: Throwable) : Exception(cause)

/** HttpResponse.Builder could not build the response; cause says why. */
class HttpResponseBuilderException(cause: Throwable) : Exception(cause)

/** A request could not be sent or its response not read; cause is the failure. */
class HttpResponseException(cause: Throwable) : Exception(cause)
