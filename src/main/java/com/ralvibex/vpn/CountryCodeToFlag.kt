/*
 * Turns a country code into a flag emoji by shifting each letter from 'A' to its regional
 * indicator, so "us" gives U+1F1FA U+1F1F8.
 */
package com.ralvibex.vpn

/**
 * A two-letter country code becomes its flag, written with regional indicator letters; anything
 * else gets a neutral globe.
 */
fun countryCodeToFlag(countryCode: String?): String {
    val code = countryCode?.trim()?.uppercase()
    if (code == null || code.length != 2 || code.any { it !in 'A'..'Z' }) return "🌐"
    return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}
