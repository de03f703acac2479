package com.prilano.core.http

/** The request methods; type is the verb sent, requiresBody whether the request must carry a body. */
enum class HttpMethod(val type: String, val requiresBody: Boolean) {
    GET("GET", false),
    POST("POST", true),
    PUT("PUT", true),
    PATCH("PATCH", true),
    DELETE("DELETE", false)
}
