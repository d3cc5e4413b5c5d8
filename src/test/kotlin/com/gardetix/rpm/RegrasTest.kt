/*
 * Unit checks of pure rules, with no screen involved. StatusSalvo turns a saved form into start
 * and end times, buttons, an RpcActivity and JSON. RpcActivity.toJson and presencePayload build
 * what is sent to Discord. DiscordUser derives the avatar URL. Every check runs against the fixed
 * base time t, so each expected time is an exact offset from it.
 */
package com.gardetix.rpm

import com.gardetix.rpm.data.DiscordUser
import com.gardetix.rpm.data.StatusSalvo
import com.gardetix.rpm.data.StatusSalvo.Companion.segundos
import com.gardetix.rpm.gateway.RpcActivity
import com.gardetix.rpm.gateway.presencePayload
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** As regras puras em que os jobs se apoiam: StatusSalvo, RpcActivity/presencePayload e DiscordUser. */
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    /**
     * Base time in ms; each expected timestamp below is t plus or minus a fixed offset.
     */
    private val t = 1_000_000_000L
    private val s = StatusSalvo("n", "Jogo")

    @Test
    fun statusSalvoTemposESegundos() {
        // The default time mode gives start = t and no end.
        assertEquals(t to null, s.tempos(t))
        // Mode 2 starts one hour before t: t − 3_600_000.
        assertEquals((t - 3_600_000) to null, s.copy(tempoModo = 2).tempos(t))
        // Mode 3 is a countdown: end only, 30 minutes after t.
        assertEquals(null to (t + 1_800_000), s.copy(tempoModo = 3).tempos(t))
        // Mode 4 puts t at the default position: 90 s elapsed and 135 s left, so the start is t −
        // 90_000, the end is t + 135_000, and the total is 225 s.
        assertEquals((t - 90_000) to (t + 135_000), s.copy(tempoModo = 4).tempos(t))
        // modo 4: a posição fica em 0..total e o total vale ao menos 1 s
        assertEquals((t - 60_000) to t, s.copy(tempoModo = 4, posicao = "5:00", total = "1:00").tempos(t))
        // A total of 0 is raised to 1 s, so with position 0 the end is t + 1000.
        assertEquals(t to (t + 1000), s.copy(tempoModo = 4, posicao = "0", total = "0").tempos(t))
        assertEquals(null to null, s.copy(tempoModo = 0).tempos(t))
        // "1:02:03" gives 3600 + 120 + 3 = 3723 and "45" gives 45; "abc" and "-5" give 0, and
        // "x:30" counts the bad part as 0, giving 30.
        assertEquals(listOf(90L, 3723L, 2700L, 0L, 30L, 0L), listOf("1:30", "1:02:03", "45", "abc", "x:30", "-5").map { segundos(it) })
    }

    @Test
    fun statusSalvoBotoesAppIdEJson() {
        val b = s.copy(b1Texto = "A".repeat(40), b1Link = " exemplo.com ", b2Texto = "B", b2Link = "")
        assertEquals(listOf("A".repeat(32) to "https://exemplo.com"), b.botoes())
        assertEquals(listOf("C" to "http://c.io"), s.copy(b1Texto = " ", b1Link = "x.io", b2Texto = "C", b2Link = "http://c.io").botoes())
        // o app id só vai com imagem ou botão: o salvo, ou o marcador
        assertNull(s.toActivity("123", t).applicationId)
        // An empty id with an image present gets the "YOUR_APP_ID" marker.
        assertEquals("YOUR_APP_ID", s.copy(grandeMp = "mp:x").toActivity("", t).applicationId)
        assertEquals("123", s.copy(pequenaMp = "mp:y").toActivity("123", t).applicationId)
        assertEquals("123", b.toActivity("123", t).applicationId)
        val a = s.copy(name = "", plataforma = "ps5", tempoModo = 3).toActivity("", t)
        // An empty name becomes "App", and mode 3 leaves only the end timestamp.
        assertEquals(listOf("App", null, null, t + 1_800_000, "ps5"), listOf(a.name, a.details, a.startTimestamp, a.endTimestamp, a.platform))

        val cheio = b.copy(type = 3, details = "d", state = "e", tempoModo = 4, plataforma = "xbox", grandeLink = "https://g", grandeMp = "mp:g")
        assertEquals(cheio, StatusSalvo.fromJson(JSONObject(cheio.toJson().toString())))
        assertEquals(listOf(s, cheio), StatusSalvo.lista(StatusSalvo.paraJson(listOf(s, cheio))))
        assertEquals(emptyList<StatusSalvo>(), StatusSalvo.lista("não é json"))
        // A single non-object entry rejects the whole list.
        assertEquals(emptyList<StatusSalvo>(), StatusSalvo.lista("[{\"nome\":\"ok\"}, 3]"))
        assertEquals(emptyList<StatusSalvo>(), StatusSalvo.lista(null))
    }

    @Test
    fun rpcActivityEPayload() {
        val nu = RpcActivity("N").toJson()
        // A minimal activity serializes only its name and type.
        assertEquals(setOf("name", "type"), nu.keys().asSequence().toSet())
        val so = RpcActivity("N", startTimestamp = 5, largeImage = "mp:g").toJson()
        assertEquals("{\"start\":5}", so.getJSONObject("timestamps").toString())
        assertEquals("{\"large_image\":\"mp:g\"}", so.getJSONObject("assets").toString())
        val botoes = listOf("L".repeat(40) to "https://a", "" to "https://b", "x" to "ftp://c", "d" to "https://d", "e" to "https://e")
        // Buttons are omitted when there is no application id.
        assertFalse(RpcActivity("N", buttons = botoes).toJson().has("buttons"))
        val com = RpcActivity("N", applicationId = "9", buttons = botoes).toJson()
        // From five pairs: "L"×40 is cut to 32, the empty label and the ftp link are dropped, and
        // only the first two valid pairs are kept, so "e" is left out.
        assertEquals("[\"${"L".repeat(32)}\",\"d\"]", com.getJSONArray("buttons").toString())
        // The escaped slashes are undone so the URLs compare as plain text.
        assertEquals("[\"https://a\",\"https://d\"]", com.getJSONObject("metadata").getJSONArray("button_urls").toString().replace("\\/", "/"))

        // A null activity sends an empty activities array with status "online".
        val vazio = presencePayload(null)
        assertEquals(0, vazio.getJSONArray("activities").length())
        assertEquals("online", vazio.getString("status"))
        val p = presencePayload(RpcActivity("N"), "idle")
        assertEquals(listOf("idle", "N", false), listOf(p.getString("status"), p.getJSONArray("activities").getJSONObject(0).getString("name"), p.getBoolean("afk")))
    }

    @Test
    fun avatarUrl() {
        val cdn = "https://cdn.discordapp.com"
        // A plain hash gives a png; a hash starting with "a_" gives a gif.
        assertEquals("$cdn/avatars/7/abc.png?size=256", DiscordUser("7", "u", null, "abc").avatarUrl)
        assertEquals("$cdn/avatars/7/a_abc.gif?size=256", DiscordUser("7", "u", null, "a_abc").avatarUrl)
        // (id >> 22) % 6: 310000000000000001 → 3
        assertEquals("$cdn/embed/avatars/3.png", DiscordUser("310000000000000001", "u", null, null).avatarUrl)
        // A non-numeric id falls back to default avatar 0.
        assertEquals("$cdn/embed/avatars/0.png", DiscordUser("abc", "u", null, null).avatarUrl)
    }
}
