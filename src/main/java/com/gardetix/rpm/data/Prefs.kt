/*
 * Exposes a private SharedPreferences file as typed properties: each getter reads the stored value
 * with a default, and each setter writes it through an asynchronous apply(). Text settings and
 * image URLs are trimmed on write, and a blank image URL deletes its key, so the image readers
 * return either a non-blank string or null. Saved statuses are stored as JSON through StatusSalvo.
 * exportar() and importar() carry the whole file through one JSONObject, tagging the value types
 * JSON cannot tell apart.
 */
package com.gardetix.rpm.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context) {
    /**
     * This same file is the one exportar() dumps and importar() writes back.
     */
    private val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * Writing also removes the "app_id" key. Reading returns "" when the value was never set.
     */
    var appId: String
        get() = prefs.getString("rpm_app_id", "") ?: ""
        set(v) { prefs.edit().putString("rpm_app_id", v.trim()).remove("app_id").apply() }

    // imagem customizada por preset (vazio = remove)
    fun presetImage(name: String): String? =
        prefs.getString("img_$name", null)?.takeIf { it.isNotBlank() }
    /**
     * A null or blank URL removes "img_<name>" instead of storing it, so setPresetImage("X", "  ")
     * leaves presetImage("X") returning null.
     */
    fun setPresetImage(name: String, url: String?) {
        prefs.edit().also { e ->
            if (url.isNullOrBlank()) e.remove("img_$name") else e.putString("img_$name", url.trim())
        }.apply()
    }

    // imagem customizada por plataforma (vazio = remove)
    fun platformImage(platform: String): String? =
        prefs.getString("plat_$platform", null)?.takeIf { it.isNotBlank() }
    /**
     * Keys use the "plat_" prefix, so a platform and a preset with the same name never share an
     * entry.
     */
    fun setPlatformImage(platform: String, url: String?) {
        prefs.edit().also { e ->
            if (url.isNullOrBlank()) e.remove("plat_$platform") else e.putString("plat_$platform", url.trim())
        }.apply()
    }
    /**
     * Defaults to 0 and is stored without any range check.
     */
    var musicNameMode: Int
        get() = prefs.getInt("music_name", 0)
        set(v) { prefs.edit().putInt("music_name", v).apply() }

    /**
     * Defaults to true, while officialAppIcon below defaults to false.
     */
    var robloxDetail: Boolean
        get() = prefs.getBoolean("roblox_detail", true)
        set(v) { prefs.edit().putBoolean("roblox_detail", v).apply() }

    var officialAppIcon: Boolean
        get() = prefs.getBoolean("official_icon", false)
        set(v) { prefs.edit().putBoolean("official_icon", v).apply() }

    /**
     * Trimmed on write, so whitespace pasted around the key is never stored.
     */
    var youtubeApiKey: String
        get() = prefs.getString("yt_key", "") ?: ""
        set(v) { prefs.edit().putString("yt_key", v.trim()).apply() }

    var animeManual: String
        get() = prefs.getString("anime_manual", "") ?: ""
        set(v) { prefs.edit().putString("anime_manual", v.trim()).apply() }

    // apps selecionados
    var selectedApps: Set<String>
        get() = prefs.getStringSet("auto_apps", emptySet())?.toSet() ?: emptySet()
        set(v) { prefs.edit().putStringSet("auto_apps", v).apply() }

    // quantos status recentes manter salvos
    var autoManter: Int
        get() = prefs.getInt("auto_manter", 10)
        set(v) { prefs.edit().putInt("auto_manter", v).apply() }

    // histórico de status salvos, em JSON
    var salvos: List<StatusSalvo>
        get() = StatusSalvo.lista(prefs.getString("salvos", null))
        set(v) { prefs.edit().putString("salvos", StatusSalvo.paraJson(v)).apply() }

    // último status, preservado entre reinícios (JSON inválido = null)
    var ultimo: StatusSalvo?
        get() = prefs.getString("ultimo", null)?.let { runCatching { StatusSalvo.fromJson(JSONObject(it)) }.getOrNull() }
        set(v) { prefs.edit().also { e -> if (v == null) e.remove("ultimo") else e.putString("ultimo", v.toJson().toString()) }.apply() }

    // apps favoritos
    var favoritos: Set<String>
        get() = prefs.getStringSet("favoritos", emptySet())!!.toSet()
        set(v) { prefs.edit().putStringSet("favoritos", v).apply() }

    // novidades já vistas
    var novidadesVistas: Long
        get() = prefs.getLong("novidades_vistas", 0L)
        set(v) { prefs.edit().putLong("novidades_vistas", v).apply() }

    // --- backup: despeja TODAS as SharedPreferences num JSON transportável (tipos tagueados) ---
    fun exportar(): JSONObject {
        // Untagged JSON numbers would come back as Int or Double, so Long and Float values are
        // wrapped, e.g. {"long":5}.
        val o = JSONObject()
        prefs.all.forEach { (k, v) ->
            when (v) {
                is Set<*> -> o.put(k, JSONObject().put("set", JSONArray(v.map { it.toString() })))
                is Long -> o.put(k, JSONObject().put("long", v))
                is Float -> o.put(k, JSONObject().put("float", v))
                // Null entries are skipped, so they are absent after a restore.
                null -> {} // ignora
                else -> o.put(k, v) // String/Int/Boolean
            }
        }
        return o
    }

    // --- restore: reimporta o JSON gerado por exportar() ---
    fun importar(o: JSONObject) {
        // Nothing is cleared first, so keys missing from the JSON keep their current values and
        // the import merges.
        val e = prefs.edit()
        o.keys().forEach { k ->
            when (val v = o.get(k)) {
                is JSONObject -> when {
                    // A wrapper is matched by its tag; a wrapper with none of "set", "long" or
                    // "float" writes nothing.
                    v.has("set") -> {
                        val a = v.getJSONArray("set")
                        e.putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet())
                    }
                    // Keeps 5L a Long, where a bare 5 would fall into the Int branch below.
                    v.has("long") -> e.putLong(k, v.getLong("long"))
                    // JSON holds the number as a double, so it is narrowed back to Float.
                    v.has("float") -> e.putFloat(k, v.getDouble("float").toFloat())
                }
                is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                is String -> e.putString(k, v)
            }
        }
        // All entries are queued on one editor and applied together.
        e.apply()
    }

}
