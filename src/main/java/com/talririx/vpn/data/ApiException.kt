/*
 * Carries the HTTP status and the backend detail beside a user-facing message.
 */
package com.talririx.vpn.data

class ApiException(
    message: String,
    val httpCode: Int,
    val detail: String,
) : RuntimeException(message)
