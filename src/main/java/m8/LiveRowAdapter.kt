package m8

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemLiveRowBinding

/** The live panels' lists: a row (item_live_row) of a title and a detail per item, which bind fills. */
abstract class LiveRowAdapter<T> : RecyclerView.Adapter<LiveRowAdapter.Holder>() {

    class Holder(val binding: ItemLiveRowBinding) : RecyclerView.ViewHolder(binding.root)

    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLiveRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder, items[position], position)

    protected abstract fun bind(holder: Holder, item: T, position: Int)
}
