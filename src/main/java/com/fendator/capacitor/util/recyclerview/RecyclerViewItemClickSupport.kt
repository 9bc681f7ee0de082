package com.fendator.capacitor.util.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fendator.capacitor.R

/**
 * Reports clicks and long clicks on a RecyclerView's item views with their adapter position.
 * One instance per RecyclerView, kept in the view's tag; use addTo and removeFrom. Holders that
 * implement ItemClickSupportViewHolder can turn either kind of click off.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    /**
     * Null until set. With no click callback clicks are ignored; with no long-click callback long
     * clicks are not consumed.
     */
    private var clickCallback: ((parent: RecyclerView, position: Int, v: View) -> Unit)? = null
    private var longClickCallback: ((parent: RecyclerView, position: Int, v: View) -> Boolean)? = null

    private val clickListener = View.OnClickListener { v ->
        val callback = clickCallback ?: return@OnClickListener
        // Holders that do not implement ItemClickSupportViewHolder count as clickable.
        if (supportHolderOf(v)?.isClickable() == false) return@OnClickListener
        val position = recyclerView.getChildAdapterPosition(v)
        if (position != RecyclerView.NO_POSITION) {
            callback(recyclerView, position, v)
        }
    }

    private val longClickListener = View.OnLongClickListener { v ->
        val callback = longClickCallback ?: return@OnLongClickListener false
        if (supportHolderOf(v)?.isLongClickable() == false) return@OnLongClickListener false
        val position = recyclerView.getChildAdapterPosition(v)
        // Not consumed when the position is unknown or the callback returns false.
        position != RecyclerView.NO_POSITION && callback(recyclerView, position, v)
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // Runs on each attach, so recycled item views get the listeners again even after
            // detach cleared them.
            setItemListeners(view)
        }

        // Detached views keep their listeners; after detach() the cleared callbacks make them do
        // nothing.
        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    fun onItemClick(listener: (parent: RecyclerView, position: Int, v: View) -> Unit) {
        clickCallback = listener
    }

    fun onItemLongClick(listener: (parent: RecyclerView, position: Int, v: View) -> Boolean) {
        longClickCallback = listener
    }

    private fun attach() {
        // The tag lets addTo return this instance instead of attaching a second one.
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
        // Item views attached before this point get no attach callback.
        for (i in 0 until recyclerView.childCount) {
            setItemListeners(recyclerView.getChildAt(i))
        }
    }

    private fun detach() {
        // Cleared first, so item views not attached right now, which keep their listeners, ignore
        // clicks from here on.
        clickCallback = null
        longClickCallback = null
        recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        recyclerView.setTag(R.id.item_click_support, null)
        // Only the attached children; the others are covered by the cleared callbacks.
        for (i in 0 until recyclerView.childCount) {
            recyclerView.getChildAt(i).apply {
                setOnClickListener(null)
                setOnLongClickListener(null)
            }
        }
    }

    private fun supportHolderOf(view: View): ItemClickSupportViewHolder? =
        recyclerView.getChildViewHolder(view) as? ItemClickSupportViewHolder

    private fun setItemListeners(view: View) {
        view.setOnClickListener(clickListener)
        view.setOnLongClickListener(longClickListener)
    }

    companion object {
        /**
         * Returns the RecyclerView's instance, attaching a new one on the first call.
         */
        fun addTo(view: RecyclerView): ItemClickSupport =
            view.getTag(R.id.item_click_support) as? ItemClickSupport
                ?: ItemClickSupport(view).also { it.attach() }

        /**
         * Detaches the RecyclerView's instance and returns it; with none attached, returns a new,
         * unattached one.
         */
        fun removeFrom(view: RecyclerView): ItemClickSupport {
            // An instance made here is never attached, so callbacks set on it are never called.
            val support = view.getTag(R.id.item_click_support) as? ItemClickSupport
                ?: return ItemClickSupport(view)
            support.detach()
            return support
        }
    }
}
