package app.atom.promax3

import org.json.JSONArray

// Rassemble les variantes d'une même chaîne (qualités, packs beIN…) sous une
// entrée "principale", les autres versions restant disponibles comme variantes.
object Variants {
    fun key(name: String): String {
        cache[name]?.let { return it }
        // Once past 40000 names the whole cache is dropped and keys are recomputed on demand,
        // which keeps memory bounded on very large playlists.
        if (cache.size > 40000) cache.clear()   // borne (très larges playlists)
        val s = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKD)
        // NFKD splits accented letters into base letter plus combining marks, and the marks are
        // stripped here, so "É" becomes "e".
        val o = Regex("\\p{M}+").replace(s, "").lowercase()
        var t = Regex("[|:\\[\\](){}_•·\\-]+").replace(o, " ")
        // 3 passes : gère "(HD) [FHD] σ |HEVC|"
        repeat(3) {
            t = qual.replace(t) { it.groupValues[1] + " " }
        }
        // Only a-z, digits, '+' and the Arabic block survive, and every other run becomes one
        // space.
        t = Regex("[^a-z0-9+\\u0600-\\u06ff]+").replace(t, " ").trim()
        // beIN SPORTS : Xtra/EN/FR/NBA sont des packs distincts (ne pas regrouper)
        if ("bein" in t || "b e i n" in t) {
            // The spaced-out "b e i n" is joined first, and the pack number is one or two digits
            // not followed by another digit.
            val n = beinNum.find(t.replace("b e i n", "bein"))
            if (n != null) {
                val lang = when {
                    beinEn.containsMatchIn(t) -> "en"
                    beinFr.containsMatchIn(t) -> "fr"
                    "nba" in t -> "nba"
                    "xtra" in t || "extra" in t -> "xtra"
                    else -> ""
                }
                // toInt drops leading zeros, so "beIN 03" and "beIN 3" share a key. With no pack
                // the key is "#bein  3", with two spaces.
                t = "#bein $lang ${n.groupValues[1].toInt()}"
            }
        }
        cache[name] = t
        return t
    }
    // qualité (0=basse…3=4K) déduite du nom
    fun quality(name: String): Int {
        val s = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKD)
        val n = s.lowercase()
        return when {
            q4k.containsMatchIn(n) -> 3
            qfhd.containsMatchIn(n) -> 2
            qhd.containsMatchIn(n) -> 1
            else -> 0
        }
    }
    // liste des principales + variantes par id principal ;
    // pas de groupage en dehors de 2 à 3000 chaînes
    fun group(list: List<LiveActivity.Ch>): Group {
        // Outside 2 to 3000 channels the list comes back unchanged with no variants.
        if (list.size < 2 || list.size > 3000) return Group(list, emptyMap())
        val byKey = LinkedHashMap<String, MutableList<LiveActivity.Ch>>()
        list.forEach { ch ->
            val k = key(ch.name).ifEmpty { "#" + ch.id }
            byKey.getOrPut(k) { ArrayList(2) }.add(ch)
        }
        // aucun doublon → on renvoie la liste telle quelle
        if (byKey.size == list.size) return Group(list, emptyMap())
        val mains = ArrayList<LiveActivity.Ch>(byKey.size)
        val vars = HashMap<String, List<LiveActivity.Ch>>()
        byKey.forEach { (k, lst0) ->
            // beIN : les versions sans "max" passent avant les versions MAX
            val lst = if (lst0[0].cat in ordered) lst0 else if (k.startsWith("#bein ")) lst0.sortedBy {
                if (beinMax.containsMatchIn(key0(it.name))) 1 else 0
            } else lst0
            // principale = première version HD (qualité 1) hors MAX, sinon la première ;
            // les catégories de `ordered` gardent leur première chaîne
            val m = if (lst0[0].cat in ordered || lst.size < 2) lst[0]
                else lst.firstOrNull { quality(it.name) == 1 && !beinMax.containsMatchIn(key0(it.name)) } ?: lst[0]
            val disp = if (k.startsWith("#bein ")) {
                // For example, "#bein fr 2" splits to [#bein, fr, 2] and shows as "beIN SPORTS FR
                // 2".
                val p = k.split(" ")
                // sans pack reconnu : "MAX " seulement si toutes les versions sont MAX
                val suf = when (p.getOrNull(1)) { "en" -> "EN "; "fr" -> "FR "; "nba" -> "NBA "; "xtra" -> "XTRA "; "max" -> "MAX "; else -> null }
                    ?: if (lst.any { !beinMax.containsMatchIn(key0(it.name)) }) "" else "MAX "
                "beIN SPORTS $suf${p.last()}"
            } else title(m.name)
            // A grouped main is a copy with the display title and the main's id, which is also the
            // vars key.
            val shown = if (lst.size > 1) LiveActivity.Ch(m.id, disp, m.logo, m.cat, m.arch, m.url) else m
            mains.add(shown)
            if (lst.size > 1) vars[m.id] = lst
        }
        return Group(mains, vars)
    }
    class Group(val mains: List<LiveActivity.Ch>, val vars: Map<String, List<LiveActivity.Ch>>)
    // sérialise les variantes de chaque chaîne de part ([] si aucune)
    fun toJson(g: Group, part: List<LiveActivity.Ch>, url: (LiveActivity.Ch) -> String): String {
        val av = JSONArray()
        part.forEach { ch ->
            val list = g.vars[ch.id]
            // There is one entry per channel of part, in the same order, so indexes line up.
            if (list == null || list.size < 2) { av.put(JSONArray()); return@forEach }
            val a = JSONArray()
            // Each variant is written as [name, url, id, logo, arch as 1 or 0].
            list.forEach { v -> a.put(JSONArray().put(v.name).put(url(v)).put(v.id).put(v.logo).put(if (v.arch) 1 else 0)) }
            av.put(a)
        }
        return av.toString()
    }
    // catégories exclues du tri beIN et du choix de la version HD
    @Volatile var ordered: Set<String> = emptySet()
    // titre lisible (accents/qualités retirés)
    fun title(name: String): String {
        var t = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKD)
        t = Regex("\\p{M}+").replace(t, "")
        t = clean.replace(t, " ")
        t = Regex("\\s+").replace(t, " ").trim().trimEnd('|', '-', ':', '(', '[').trim()
        // If cleaning removes everything, the raw name is kept.
        return t.ifEmpty { name }
    }
    // nom sans accents, en minuscules, ponctuation → espaces ; qualités conservées
    internal fun key0(name: String): String {
        val s = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKD)
        return Regex("[^a-z0-9+\\u0600-\\u06ff]+").replace(Regex("\\p{M}+").replace(s, "").lowercase(), " ")
    }
    private val qual = Regex("(^|[^a-z])(sd|hd|fhd|uhd|4k|8k|hevc|h265|h264|x265|raw|backup|secours|bkp|fps|50fps|60fps|1080p?|720p?|2160p?|low|hq|vip)(?![a-z])")
    private val cache = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val q4k = Regex("(^|[^a-z])(4k|uhd|2160)")
    /**
     * "1080" matches anywhere, even inside a longer number.
     */
    private val qfhd = Regex("(^|[^a-z])(fhd|full ?hd)|1080")
    private val qhd = Regex("(^|[^a-z])hd([^a-z]|$)|720")

    private val beinNum = Regex("bein[^0-9]*?([0-9]{1,2})(?![0-9])")
    private val beinEn = Regex("(^| )(en|eng|english|anglais)( |$)")
    private val beinFr = Regex("(^| )(fr|fra|france|francais|french)( |$)")
    // version portant un "max" isolé
    internal val beinMax = Regex("(^| )max( |$)")
    // qualités et séparateurs retirés du titre affiché
    private val clean = Regex("(?i)[\\s|:\\-_(\\[]*(?<![a-z])(sd|hd|fhd|uhd|4k|8k|hevc|h265|h264|x265|raw|backup|secours|bkp|50fps|60fps|fps|1080p?|720p?|2160p?|low|hq|vip)(?![a-z])[\\s)\\]]*")
}
