package com.gardetix.rpm.data

/**
 * Resposta de um captcha resolvido: a chave e, se houver, o rqtoken e o id da sessão.
 */
data class CaptchaResposta(
    /** A chave do captcha resolvido. */
    val key: String,
    val rqtoken: String?,
    val sessionId: String?
)
