package m8

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemLiveRowBinding

/** The class's attendees by name, one row each. */
class AttendeeAdapter : RecyclerView.Adapter<AttendeeAdapter.Holder>() {

    class Holder(val binding: ItemLiveRowBinding) : RecyclerView.ViewHolder(binding.root)

    var attendees: List<String> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = attendees.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLiveRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.rowTitle.text = attendees[position]
    }
}
