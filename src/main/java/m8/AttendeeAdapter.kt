package m8

import co.valmera.app.R

/** The class's attendees by name, one row each, a raised hand marked; a tap on a row is handed on. */
class AttendeeAdapter : LiveRowAdapter<String>() {

    /** Per row, whether the attendee's hand is raised. */
    var raised: List<Boolean> = emptyList()
    var onRowClick: ((Int) -> Unit)? = null

    override fun bind(holder: Holder, item: String, position: Int) {
        holder.binding.rowTitle.text = item
        val mark = if (raised.getOrElse(position) { false }) R.drawable.ic_new_hand_raise_yellow else 0
        holder.binding.rowDetail.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0)
        holder.binding.root.setOnClickListener { onRowClick?.invoke(holder.bindingAdapterPosition) }
    }
}
