package m8

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import databinding.ItemLiveRowBinding

/** The class's attendees by name, one row each, a raised hand marked; a tap on a row is handed on. */
class AttendeeAdapter : RecyclerView.Adapter<AttendeeAdapter.Holder>() {

    class Holder(val binding: ItemLiveRowBinding) : RecyclerView.ViewHolder(binding.root)

    var attendees: List<String> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Per row, whether the attendee's hand is raised. */
    var raised: List<Boolean> = emptyList()
    var onRowClick: ((Int) -> Unit)? = null

    override fun getItemCount() = attendees.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLiveRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.rowTitle.text = attendees[position]
        val mark = if (raised.getOrElse(position) { false }) R.drawable.ic_new_hand_raise_yellow else 0
        holder.binding.rowDetail.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0)
        holder.binding.root.setOnClickListener { onRowClick?.invoke(holder.bindingAdapterPosition) }
    }
}
