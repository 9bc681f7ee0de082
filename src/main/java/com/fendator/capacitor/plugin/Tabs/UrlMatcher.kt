package com.fendator.capacitor.plugin.Tabs

class UrlMatcher (pattern: String? = null) {

    private var pattern: String? = null

    init {
        setPattern(pattern)
    }

    fun setPattern(pattern: String?) {
        this.pattern = pattern?.replace("(.*)", "*")
        // Only "*" is a wildcard; the rest, such as "?" or "." in a URL, is matched as written.
        this.pattern = this.pattern?.split("*")?.joinToString("(.*)") { Regex.escape(it) }
    }

    fun matches(url: String): Boolean {
        // With no pattern nothing matches.
        val pattern = pattern ?: return false
        return Regex(pattern).matches(url)
    }
}
