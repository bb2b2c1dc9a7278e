package remote

/** リモートソースから取得し、応答したドメインとそのスコアです。 */
data class RemoteDomain(val domain: String, val score: Int)

/** すべてのリモートソースが失敗したときの例外です。 */
typealias FetchRemoteException = app.domain.AggregateException
