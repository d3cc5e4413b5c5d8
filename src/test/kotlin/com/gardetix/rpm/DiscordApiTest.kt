/*
 * Calls DiscordApi directly inside runBlocking and checks its results against the accounts,
 * uploads, assets and request log kept by StandIns. Failures are forced by adding a host to
 * StandIns.falhar, which makes requests to that host answer HTTP 500. The tests cover login with
 * its MFA and captcha branches, error mapping, upload fallback across three image hosts, and the
 * application and asset helpers.
 */
package com.gardetix.rpm

import com.gardetix.rpm.data.CaptchaResposta
import com.gardetix.rpm.data.DiscordApi
import com.gardetix.rpm.data.LoginResult
import com.gardetix.rpm.data.listApplications
import com.gardetix.rpm.data.login
import com.gardetix.rpm.data.loginMfa
import com.gardetix.rpm.data.uploadAppAsset
import com.gardetix.rpm.data.uploadImage
import com.gardetix.rpm.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** As chamadas públicas que nenhuma tela alcança: login por e-mail e senha e as imagens para o Discord. */
@RunWith(RobolectricTestRunner::class)
class DiscordApiTest : RpmTeste() {
    /**
     * Finds a StandIns account by username; first() throws if no account has that name.
     */
    private fun conta(usuario: String) = StandIns.discord.contas.values.first { it.username == usuario }
    private val api = DiscordApi

    @Test
    fun loginDiretoCom2FAOuComCaptcha() = runBlocking {
        // A null third argument means no captcha answer is sent.
        assertEquals(LoginResult.Success(StandIns.TOKEN), api.login("gardetix@example.com", "senha-certa-123", null))

        val bia = conta("bia2fa").token
        // Correct password on an account with a second factor: the result carries a ticket, an
        // instance id and flags for the totp, backup and sms methods.
        val mfa = api.login("bia@example.com", "senha-da-bia-456", null) as LoginResult.NeedsMfa
        assertTrue(mfa.ticket.isNotBlank() && mfa.instanceId != null && mfa.totp && mfa.backup && mfa.sms)
        // A wrong code gives InvalidCredentials without spending the ticket; the same mfa object
        // succeeds on the next line.
        assertEquals(LoginResult.InvalidCredentials("Código inválido."), api.loginMfa("000 000", mfa, "totp", null))
        // The leading space and the inner space in the code are accepted.
        assertEquals(LoginResult.Success(bia), api.loginMfa(" 123 456", mfa, "totp", null))
        // Código de backup: hífens fora e minúsculas.
        val mfa2 = api.login("bia@example.com", "senha-da-bia-456", null) as LoginResult.NeedsMfa
        assertEquals(LoginResult.Success(bia), api.loginMfa("ABCD-1234", mfa2, "backup", null))

        val cap = api.login("caio@example.com", "senha-do-caio-789", null) as LoginResult.NeedsCaptcha
        assertTrue(cap.sitekey.isNotBlank() && cap.rqdata != null && cap.rqtoken != null)
        // The solved token goes back together with the rqtoken taken from the challenge.
        val resposta = CaptchaResposta("P1_resolvido", cap.rqtoken, null)
        assertEquals(LoginResult.Success(conta("caio").token), api.login("caio@example.com", "senha-do-caio-789", resposta))
    }

    @Test
    fun loginRecusadoComFalhaOuSemConexao() = runBlocking {
        assertEquals(LoginResult.InvalidCredentials("Login ou senha inválidos."), api.login("gardetix@example.com", "errada", null))
        // Um erro do servidor que não é de credenciais.
        StandIns.falhar += "discord.com"
        // A non-credential server failure is reported as Error, with the status and body text in
        // the message.
        assertEquals(LoginResult.Error("HTTP 500: 500: falha simulada"), api.login("gardetix@example.com", "senha-certa-123", null))
        // Sem caminho até o servidor: o proxy fechado e nenhuma conexão guardada.
        val porta = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyPort", "1")
        try {
            api.client.connectionPool.evictAll()
            assertEquals(LoginResult.Error("Sem conexão. Confira sua internet."), api.login("gardetix@example.com", "senha-certa-123", null))
        } finally {
            System.setProperty("https.proxyPort", porta)
        }
    }

    @Test
    fun uploadImageTentaOsTresHostsEmOrdem() = runBlocking {
        val png = StandIns.png("upload-em-ordem")
        // Keeps only POST lines and reduces each to its host, the second space-separated field.
        fun hosts() = StandIns.requests.filter { it.startsWith("POST") }.map { it.split(" ")[1] }
        // Uploads the image, then finds the host that received it by matching the returned URL in
        // StandIns.uploads.
        suspend fun subiuEm() = api.uploadImage(png, "a.png").let { u -> StandIns.uploads.single { it.url == u }.host }
        assertEquals("freeimage.host", subiuEm())
        assertEquals(listOf("freeimage.host"), hosts())
        // Each failing host moves the upload to the next one in order: freeimage.host, then
        // catbox.moe, then 0x0.st.
        StandIns.falhar += "freeimage.host"
        assertEquals("catbox.moe", subiuEm())
        StandIns.falhar += "catbox.moe"
        assertEquals("0x0.st", subiuEm())
        assertArrayEquals(png, StandIns.uploads.last().bytes)
        StandIns.falhar += "0x0.st"
        // Cleared so that hosts() reflects only the final, all-failing attempt.
        StandIns.requests.clear()
        val erro = runCatching { api.uploadImage(png, "a.png") }.exceptionOrNull()
        // When all three hosts fail, one exception is thrown whose message joins each host's error
        // with " | ", in the order the hosts were tried.
        assertEquals("freeimage HTTP 500 | catbox HTTP 500 | 0x0 HTTP 500", erro?.message)
        assertEquals(listOf("freeimage.host", "catbox.moe", "0x0.st"), hosts())
    }

    @Test
    fun aplicacaoEImagensDaConta() = runBlocking {
        val t = StandIns.TOKEN
        // Applications come back as id-to-name pairs in the order given.
        assertEquals(listOf("1200000000000000001" to "RPM", "1200000000000000002" to "Outro Bot"), api.listApplications(t))
        // A non-empty id passed in is returned unchanged.
        assertEquals("777", api.ensureAppId(t, "777"))
        // With an empty id, the account's existing "RPM" application is used.
        val app = api.ensureAppId(t, "")
        assertEquals("1200000000000000001", app)
        // Conta sem a aplicação "RPM": cria uma.
        val bia = conta("bia2fa").token
        // An account with no "RPM" application gets one created, and it becomes the account's only
        // listed application.
        val nova = api.ensureAppId(bia, "")
        assertEquals(listOf(nova to "RPM"), api.listApplications(bia))

        val png = StandIns.png("asset-da-conta")
        // Both helpers return an asset id stored under app whose bytes equal the uploaded PNG.
        for (id in listOf(api.uploadAppAsset(png, app, t), api.imageRef(t, app, png))) {
            assertArrayEquals(png, StandIns.discord.assets.single { it.id == id && it.appId == app }.bytes)
        }
        val mp = api.externalAsset(t, app, "https://i.imgur.com/capa-rpm.png")
        assertTrue(mp, mp.startsWith("mp:external/") && mp.endsWith("/i.imgur.com/capa-rpm.png"))
    }
}
