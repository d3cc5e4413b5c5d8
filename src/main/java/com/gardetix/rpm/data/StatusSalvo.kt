/*
 * Describes one saved preset and turns it into an RpcActivity and into JSON and back. A list of
 * presets is stored as one JSON array string written by paraJson and read back by lista, with one
 * object per preset from toJson and fromJson. toActivity builds the activity: tempos supplies the
 * start and end timestamps, and botoes supplies the buttons. segundos parses the duration text,
 * and linkCompleto normalizes the button links.
 */
package com.gardetix.rpm.data

import com.gardetix.rpm.gateway.RpcActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Um preset completo de um Activity: nomes, tipo, imagens, tempo e botões, salvo como JSON
 * com org.json.
 *
 * O modo de tempo é um inteiro (1=desde agora, 2=já faz, 3=faltam, 4=posição/total, outro=sem
 * tempo) e todas as durações ficam salvas.
 */
data class StatusSalvo(
    val nome: String,
    val name: String,
    val type: Int = 0,
    val details: String = "",
    val state: String = "",
    val tempoModo: Int = 1,
    val jaFaz: String = "1:00:00",
    val restante: String = "30:00",
    val posicao: String = "1:30",
    val total: String = "3:45",
    val plataforma: String = "",
    val b1Texto: String = "",
    val b1Link: String = "",
    val b2Texto: String = "",
    val b2Link: String = "",
    val grandeLink: String? = null,
    val grandeMp: String? = null,
    val pequenaLink: String? = null,
    val pequenaMp: String? = null,
) {

    /**
     * Returns a (start, end) pair in epoch milliseconds. For example, mode 2 with jaFaz "1:00:00"
     * gives 3600 s, so start = agora − 3,600,000 and end is null.
     */
    fun tempos(agora: Long = System.currentTimeMillis()): Pair<Long?, Long?> = when (tempoModo) {
        1 -> agora to null                                  // desde aqui
        2 -> (agora - segundos(jaFaz) * 1000L) to null       // Inicio: já faz N
        3 -> null to (agora + segundos(restante) * 1000L)   // Final: faltam N
        // Total is kept at least 1 s, and the position is clamped into [0, total]. With "1:30" and
        // "3:45" that is 90 and 225, so start = agora − 90,000 and end = start + 225,000.
        4 -> {                                               // "1:35 / 3:45": já faz X, total Y
            val total = segundos(total).coerceAtLeast(1L)
            val posicao = segundos(posicao).coerceIn(0, total)
            val inicio = agora - posicao * 1000L
            inicio to (inicio + total * 1000L)
        }
        else -> null to null                                 // Sem tempo
    }

    /** Só botões com os DOIS campos preenchidos; o texto é cortado em 32 caracteres. */
    fun botoes(): List<Pair<String, String>> =
        listOf(b1Texto to b1Link, b2Texto to b2Link)
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
            .map { (r, l) -> r.trim().take(32) to linkCompleto(l) }

    /**
     * Blank text fields become null, and a blank name falls back to "App". tempos is called twice
     * with the same agora, so both timestamps come from one instant.
     */
    fun toActivity(appIdSalvo: String, agora: Long = System.currentTimeMillis()) = RpcActivity(
        name = name.ifBlank { "App" },
        type = type,
        details = details.ifBlank { null },
        state = state.ifBlank { null },
        startTimestamp = tempos(agora).first,
        endTimestamp = tempos(agora).second,
        largeImage = grandeMp,
        largeText = name.ifBlank { null },
        smallImage = pequenaMp,
        applicationId = appIdSalvo.ifBlank { "YOUR_APP_ID" }.takeIf {
            // The application id is sent only when there is an image key or at least one button;
            // otherwise it is null. A blank saved id is replaced by the placeholder first.
            grandeMp != null || pequenaMp != null || botoes().isNotEmpty()
        },
        platform = plataforma.ifBlank { null },
        buttons = botoes(),
    )

    /**
     * Null image fields are written as JSONObject.NULL, so the key is present and txt reads it
     * back as null.
     */
    fun toJson() = JSONObject()
        .put("nome", nome).put("name", name).put("type", type).put("details", details)
        .put("state", state).put("tempoModo", tempoModo).put("jaFaz", jaFaz).put("restante", restante)
        .put("posicao", posicao).put("total", total).put("plataforma", plataforma)
        .put("b1Texto", b1Texto).put("b1Link", b1Link).put("b2Texto", b2Texto).put("b2Link", b2Link)
        .put("grandeLink", grandeLink ?: JSONObject.NULL).put("grandeMp", grandeMp ?: JSONObject.NULL)
        .put("pequenaLink", pequenaLink ?: JSONObject.NULL).put("pequenaMp", pequenaMp ?: JSONObject.NULL)

    companion object {

        // Gives null for a JSON null, a missing key (optString yields "") or blank text.
        private fun JSONObject.txt(k: String) =
            if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

        // Missing keys fall back to "" or 0, except tempoModo and the four durations, which use
        // the same defaults as the constructor.
        fun fromJson(o: JSONObject) = StatusSalvo(
            nome = o.optString("nome"),
            name = o.optString("name"),
            type = o.optInt("type"),
            details = o.optString("details"),
            state = o.optString("state"),
            tempoModo = o.optInt("tempoModo", 1),
            jaFaz = o.optString("jaFaz", "1:00:00"),
            restante = o.optString("restante", "30:00"),
            posicao = o.optString("posicao", "1:30"),
            total = o.optString("total", "3:45"),
            plataforma = o.optString("plataforma"),
            b1Texto = o.optString("b1Texto"),
            b1Link = o.optString("b1Link"),
            b2Texto = o.optString("b2Texto"),
            b2Link = o.optString("b2Link"),
            grandeLink = o.txt("grandeLink"),
            grandeMp = o.txt("grandeMp"),
            pequenaLink = o.txt("pequenaLink"),
            pequenaMp = o.txt("pequenaMp"),
        )

        // A null input is read as an empty array. Any parse failure, including an element that is
        // not an object, yields an empty list, not a partial one.
        fun lista(json: String?): List<StatusSalvo> = runCatching {
            JSONArray(json ?: "[]").let { a -> List(a.length()) { fromJson(a.getJSONObject(it)) } }
        }.getOrDefault(emptyList())

        // Produces the string that lista reads back.
        fun paraJson(lista: List<StatusSalvo>) =
            JSONArray().let { a -> lista.forEach { a.put(it.toJson()) }; a.toString() }

        /** "1:30" → 90, "1:02:03" → 3723, "45" → 2700 (um número só conta como minutos). */
        fun segundos(texto: String): Long {
            // Parts that are not numbers count as 0, so "1:x" gives 60.
            val p = texto.trim().split(":").map { it.trim().toLongOrNull() ?: 0L }
            // With more than three parts only the first three are used, so "1:2:3:4" gives 3723.
            // Negative results become 0.
            return when (p.size) {
                1 -> p[0] * 60
                2 -> p[0] * 60 + p[1]
                else -> p[0] * 3600 + p[1] * 60 + p[2]
            }.coerceAtLeast(0)
        }

        fun linkCompleto(l: String) =
            l.trim().let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it" }
    }
}
