/*
 * Builds a string of the given length, each character drawn at random from A–Z, a–z and 0–9. A
 * length of 0 or less gives an empty string.
 */
package util

private val characters = ('A'..'Z') + ('a'..'z') + ('0'..'9')

/** 英数字からなるランダムな文字列を作ります。 */
fun String.Companion.randomString(length: Int): String =
    (1..length).map { characters.random() }.joinToString("")
