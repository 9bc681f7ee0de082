/*
 * Declares two checks a view holder may override; both default to true.
 */
package com.fendator.capacitor.util.recyclerview

interface ItemClickSupportViewHolder {
    fun isClickable(): Boolean = true

    fun isLongClickable(): Boolean = true
}
