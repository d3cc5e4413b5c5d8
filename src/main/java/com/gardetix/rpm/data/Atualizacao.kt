package com.gardetix.rpm.data

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Checa se o site publicou uma versão mais nova que a instalada e baixa o histórico de novidades. */
object Atualizacao {

    const val SITE = "https://app-updates.example"
    const val APK = "$SITE/RPM.apk"

    data class Versao(val nome: String, val codigo: Long)

    /** Uma entrada do histórico: versão, itens em pt-BR e itens em EN. */
    data class Nota(val versao: String, val itens: List<String>, val itensEn: List<String>)

    /**
     * The call timeout bounds the whole request, body read included, so a stalled site gives up
     * after 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Versão instalada no aparelho. */
    fun instalada(context: Context): Versao {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return Versao(info.versionName ?: "?", PackageInfoCompat.getLongVersionCode(info))
    }

    /**
     * Versão publicada no site, ou null se for a mesma/antiga, se não houver rede
     * ou se o site estiver inacessível.
     */
    suspend fun novaVersao(context: Context): Versao? = withContext(Dispatchers.IO) {
        val corpo = baixar("versao.json") ?: return@withContext null
        val json = runCatching { JSONObject(corpo) }.getOrNull() ?: return@withContext null
        val remota = Versao(json.optString("versao"), json.optLong("codigo", 0))
        // Only the numeric code decides; the name is not compared. A missing or non-numeric
        // "codigo" becomes 0, which is never above an installed code, so it yields null.
        if (remota.codigo > instalada(context).codigo) remota else null
    }

    /**
     * Histórico de "o que mudou". Lista vazia se não houver rede, o arquivo não
     * existir ou não for um array JSON.
     */
    suspend fun novidades(): List<Nota> = withContext(Dispatchers.IO) {
        val corpo = baixar("novidades.json") ?: return@withContext emptyList()
        val array = runCatching { JSONArray(corpo) }.getOrNull() ?: return@withContext emptyList()
        (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            Nota(obj.optString("versao"), lista(obj, "itens"), lista(obj, "itens_en"))
        }
    }

    private fun lista(obj: JSONObject, chave: String): List<String> {
        // A missing key or a non-array value gives an empty list instead of failing the whole
        // entry.
        val array = obj.optJSONArray(chave) ?: return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * Any failure (network, timeout, bad URL) and any non-2xx status both collapse to null, so
     * callers treat them all as "nothing published".
     */
    private fun baixar(caminho: String): String? = runCatching {
        client.newCall(
            Request.Builder()
                .url("$SITE/$caminho")
                .header("Cache-Control", "no-cache")
                .build()
        ).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
    }.getOrNull()
}
