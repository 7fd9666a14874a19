/*
 * Draws each UserType as a tappable option that is styled as selected when its id is in the
 * listener's selectedItems map. A tap, if the listener allows selection, adds or removes that id
 * in the listener's own map, reports the position and new state, and rebinds every row so all
 * styles follow the map.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.UserType
import utils.TextStyleUtils
import databinding.ItemFilterOptionBinding

class FilterOptionAdapter(
    private var context: Context,
    private var items: List<UserType>,
    private var listener: SelectionListener
) : RecyclerView.Adapter<FilterOptionAdapter.OptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val binding = ItemFilterOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OptionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val item = items[position]
        holder.optionText.text = item.name

        // Selection lives only in the listener's map; the adapter keeps no copy.
        if (listener.selectedItems.containsKey(item.id)) {
            TextStyleUtils.setTextColors(holder.optionText, "#009AE0", "#009AE0")
            holder.optionLayout.background = ContextCompat.getDrawable(
                context, R.drawable.shape_rectangle_filled_lightblue_outline_blue_r6
            )
        } else {
            TextStyleUtils.setTextColors(holder.optionText, "#999999", "#999999")
            holder.optionLayout.background = ContextCompat.getDrawable(
                context, R.drawable.shape_rectangle_filled_white_outline_gray_r6
            )
        }

        // The handler captures this row's position and item at bind time; the full rebind after
        // each tap reattaches it.
        holder.optionText.setOnClickListener {
            if (listener.isSelectionEnabled) {
                if (listener.selectedItems.containsKey(item.id)) {
                    listener.selectedItems.remove(item.id)
                } else {
                    listener.selectedItems[item.id] = items[position]
                }
                // Reports the state after the toggle: true when the id was just added.
                listener.onItemSelectionChanged(position, listener.selectedItems.containsKey(item.id))
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class OptionViewHolder(private val binding: ItemFilterOptionBinding) : RecyclerView.ViewHolder(binding.root) {
        val optionText: TextView = binding.tvOptionText
        val optionLayout: LinearLayout = binding.llAppDownloadsOption
    }

    interface SelectionListener {
        /**
         * Must return the same mutable map on each read, since the adapter edits what it gets and
         * expects later reads to see it.
         */
        val selectedItems: HashMap<Int, UserType>
        val isSelectionEnabled: Boolean
        fun onItemSelectionChanged(position: Int, selected: Boolean)
    }
}
