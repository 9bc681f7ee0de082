/*
 * Adds RecyclerView extensions that call ItemClickSupport.addTo or removeFrom; onItemClick and
 * onItemLongClick each call addItemClickSupport, then set their callback on the instance it
 * returns.
 */
package com.fendator.capacitor.util.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The configuration lambda runs on the instance before it is returned; the default lambda does
 * nothing.
 */
fun RecyclerView.addItemClickSupport(configuration: (ItemClickSupport) -> Unit = { }): ItemClickSupport =
    ItemClickSupport.addTo(this)
        .also { configuration(it) }

fun RecyclerView.removeItemClickSupport(): ItemClickSupport = ItemClickSupport.removeFrom(this)

fun RecyclerView.onItemClick(onClick: (parent: RecyclerView, itemPosition: Int, v: View) -> Unit) {
    this.addItemClickSupport()
        .onItemClick(onClick)
}

fun RecyclerView.onItemLongClick(onLongClick: (parent: RecyclerView, position: Int, v: View) -> Boolean) {
    this.addItemClickSupport()
        .onItemLongClick(onLongClick)
}
