package m8

/** A poll's results: each option with the share of answers it got, in percent. */
class PollResultsAdapter : LiveRowAdapter<Pair<String, Int>>() {

    override fun bind(holder: Holder, item: Pair<String, Int>, position: Int) {
        holder.binding.rowTitle.text = item.first
        holder.binding.rowDetail.text = "${item.second}%"
    }
}
