/*
 * Picks Russian plural word forms from a number's last two digits, and shortens large counts to
 * rounded thousands.
 */
package com.zenmerex.app.core.text

/** 3 дела, 7 дел, 21 день, 111 дней. */
fun ruPlural(n: Long, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // Teens 11–14 take the many form: for 111, mod10 is 1 and mod100 is 11, so the result is
        // many.
        mod10 == 1L && mod100 != 11L -> one
        mod10 in 2L..4L && mod100 !in 12L..14L -> few
        else -> many
    }
}

fun ruPlural(n: Int, one: String, few: String, many: String) = ruPlural(n.toLong(), one, few, many)

/** 1 234 → "1 тыс.", 5 678 910 → "5 679 тыс.". Меньше тысячи — как есть. */
fun ruThousands(n: Long) = if (n >= 1000) "${(n + 500) / 1000} тыс." else n.toString()
