package com.fendator.capacitor.testing

import android.view.View
import android.view.ViewGroup

/** The view and all its descendants, parents first. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())
