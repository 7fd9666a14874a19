package m8

/** A poll's options, labelled A, B, C ...; a tap on a row hands its position to onSelect. */
class PollOptionsAdapter : LiveRowAdapter<String>() {

    var onSelect: ((Int) -> Unit)? = null

    override fun bind(holder: Holder, item: String, position: Int) {
        holder.binding.rowTitle.text = item
        holder.binding.rowDetail.text = ('A' + position).toString()
        holder.binding.root.setOnClickListener { onSelect?.invoke(holder.bindingAdapterPosition) }
    }
}
