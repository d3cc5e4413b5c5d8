package com.gardetix.rpm.data

/** Resultados possiveis da tentativa de login. */
sealed interface LoginResult {
    data class Success(val token: String) : LoginResult
    data class Error(val message: String) : LoginResult
    data class InvalidCredentials(val message: String) : LoginResult
    /**
     * The three flags mark which second-factor methods can answer the ticket; instanceId may be
     * null.
     */
    data class NeedsMfa(val ticket: String, val instanceId: String?, val totp: Boolean, val sms: Boolean, val backup: Boolean) : LoginResult
    /** Precisa resolver um captcha pra continuar. */
    data class NeedsCaptcha(val sitekey: String, val rqdata: String?, val rqtoken: String?, val sessionId: String?) : LoginResult
}
