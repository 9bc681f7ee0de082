/*
 * Names the Parse module and the tag for its log output.
 */
package com.fendator.capacitor.plugin.Parse

internal object ParseConstant {
    internal const val MODULE_NAME = "parse"
    internal const val LOGGER_TAG = "CapacitorParse"
}
