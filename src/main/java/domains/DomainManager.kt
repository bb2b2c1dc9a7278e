/*
 * Keeps a list of domain rows (domain, source, score) as one JSON array string in
 * SharedPreferences, and stores a pinned domain apart from it. init must come first, because every
 * other call reads the lateinit storage. Each change reads the whole table, builds a new list and
 * writes it back with a synchronous commit. The @Synchronized methods lock on the object, so these
 * read-modify-write steps do not interleave. Remote fetch results come in through
 * saveRemoteDomains, which reuses addDomain.
 */
package domains

import android.content.SharedPreferences
import org.json.JSONArray
import remote.RemoteDomain

/** テーブルの1行です。Mapでもあるので、JSONArrayに渡すとJSONオブジェクトになります。 */
class DomainEntry(val domain: String, val source: String, val score: Int) :
    Map<String, Any> by mapOf("domain" to domain, "source" to source, "score" to score)

class DomainTable(val entries: List<DomainEntry>) {
    /**
     * Gives -1 when the domain is absent, and get(-1) then throws.
     */
    fun indexOf(domain: String): Int = entries.indexOfFirst { it.domain == domain }

    fun get(index: Int): DomainEntry = entries[index]
}

/** ドメインテーブル（ドメイン・ソース・スコア）とピン留めしたドメインを保存します。 */
object DomainManager {
    private const val TABLE = "domainTable"
    private const val PINNED = "pinnedDomain"
    private lateinit var storage: SharedPreferences

    fun init(storage: SharedPreferences) {
        this.storage = storage
    }

    @Synchronized
    fun getDomainTable(): DomainTable {
        // A missing key reads as "[]", an empty table. The JSON is parsed anew on each call, so
        // the returned table is a snapshot that later writes leave unchanged.
        val array = JSONArray(storage.getString(TABLE, "[]"))
        return DomainTable((0 until array.length()).map {
            val entry = array.getJSONObject(it)
            DomainEntry(entry.getString("domain"), entry.getString("source"), entry.getInt("score"))
        })
    }

    @Synchronized
    fun addDomain(domain: String, source: String, score: Int) {
        // Dropping any row for the same domain before appending keeps domains unique and moves a
        // re-added domain to the end. For example, [a, b] plus a gives [b, a], with a's new source
        // and score.
        save(getDomainTable().entries.filter { it.domain != domain } + DomainEntry(domain, source, score))
    }

    @Synchronized
    fun deleteDomain(domain: String) {
        save(getDomainTable().entries.filter { it.domain != domain })
    }

    @Synchronized
    fun updateScore(domain: String, score: Int) {
        // Keeps each row's source and position. An unknown domain changes no row, but the table is
        // still rewritten.
        save(getDomainTable().entries.map { if (it.domain == domain) DomainEntry(domain, it.source, score) else it })
    }

    fun pinDomain(domain: String) {
        // The pinned domain has its own key, apart from the table, and this call does not take the
        // object lock.
        storage.edit().putString(PINNED, domain).commit()
    }

    fun getPinnedDomain(): String? = storage.getString(PINNED, null)

    /** 1回の取得で応答したドメインをそのソースの下に保存し、保存した数を返します。 */
    @Synchronized
    fun saveRemoteDomains(result: Pair<List<String>, List<RemoteDomain>>, sourceUrl: String): Int {
        // Only the answered domains in result.second are stored, each under sourceUrl;
        // result.first is not used. addDomain re-enters the same monitor, which JVM locks allow.
        result.second.forEach { addDomain(it.domain, sourceUrl, it.score) }
        return result.second.size
    }

    private fun save(entries: List<DomainEntry>) {
        // commit writes synchronously, so a following getDomainTable sees the new rows.
        storage.edit().putString(TABLE, JSONArray(entries).toString()).commit()
    }
}
