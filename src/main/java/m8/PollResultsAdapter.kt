package m8

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemLiveRowBinding

/** A poll's results: each option with the share of answers it got, in percent. */
class PollResultsAdapter : RecyclerView.Adapter<PollResultsAdapter.Holder>() {

    class Holder(val binding: ItemLiveRowBinding) : RecyclerView.ViewHolder(binding.root)

    var results: List<Pair<String, Int>> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLiveRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.rowTitle.text = results[position].first
        holder.binding.rowDetail.text = "${results[position].second}%"
    }
}
