package app.domain

/** 先頭2桁(01〜99)の後に英数字・ハイフン・アンダーバーが20文字以上続く */
val appIdPattern: Regex = Regex("^(0[1-9]|[1-9][0-9])[A-Za-z0-9_-]{20,}$")

/** cと1〜9の数字の後に英数字・ハイフン・アンダーバーが20文字以上続く */
val cIdPattern: Regex = Regex("^c[1-9][A-Za-z0-9_-]{20,}$")
