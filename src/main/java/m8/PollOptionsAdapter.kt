package m8

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemLiveRowBinding

/** A poll's options, labelled A, B, C ...; a tap on a row hands its position to onSelect. */
class PollOptionsAdapter : RecyclerView.Adapter<PollOptionsAdapter.Holder>() {

    class Holder(val binding: ItemLiveRowBinding) : RecyclerView.ViewHolder(binding.root)

    var options: List<String> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onSelect: ((Int) -> Unit)? = null

    override fun getItemCount() = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLiveRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.rowTitle.text = options[position]
        holder.binding.rowDetail.text = ('A' + position).toString()
        holder.binding.root.setOnClickListener { onSelect?.invoke(holder.bindingAdapterPosition) }
    }
}
