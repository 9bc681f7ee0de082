package com.fendator.capacitor.plugin.Tabs

class UrlMatcher (pattern: String? = null) {

    private var pattern: String? = null

    init {
        setPattern(pattern)
    }

    fun setPattern(pattern: String?) {
        this.pattern = pattern?.replace("(.*)", "*")
        this.pattern = this.pattern?.replace("*", "(.*)")
    }

    fun matches(url: String): Boolean {
        // With no pattern nothing matches.
        val pattern = pattern ?: return false
        return Regex(pattern).matches(url)
    }
}
