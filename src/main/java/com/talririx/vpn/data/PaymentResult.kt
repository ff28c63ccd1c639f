package com.talririx.vpn.data

/**
 * Answer of POST /payment/init; the link and QR payload may be absent.
 */
data class PaymentResult(
    val status: String,
    val provider: String,
    val paymentUrl: String?,
    val qrPayload: String?,
)
