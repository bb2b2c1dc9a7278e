package app.domain

/**
 * 複数のドメインで発生した [DomainException] を列挙した例外
 */
class AggregateException(private val msg: String, val action: String, val exceptions: List<DomainException>) : Exception("AggregateExceptions: $msg")
