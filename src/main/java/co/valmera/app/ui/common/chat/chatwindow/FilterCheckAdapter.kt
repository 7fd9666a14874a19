/*
 * Shows a list of UserType rows with check boxes, toggling each row's membership in a map keyed by
 * id when the row is tapped and the click gate allows it. Each toggle updates the map, tells the
 * CheckChangeListener the position, the fixed selectionType and the new state, then rebinds the
 * row so its box matches the map. setSelectedItems swaps in an outside map, which the adapter then
 * edits in place.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.filters.UserType
import databinding.ItemFilterCheckBinding

class FilterCheckAdapter(
    private val context: Context,
    private val users: List<UserType>,
    private val selectionType: Int,
    private val showAll: Boolean,
    private val changeListener: CheckChangeListener,
    var clickGate: ClickGate   
) : RecyclerView.Adapter<FilterCheckAdapter.CheckViewHolder>() {

    /**
     * Checked ids; after setSelectedItems this is the caller's own map, so clicks change it
     * directly.
     */
    private var selectedItems: HashMap<Int, UserType> = HashMap();

    inner class CheckViewHolder(private val binding: ItemFilterCheckBinding) : RecyclerView.ViewHolder(binding.root) {
        val nameText: TextView = binding.filterName
        val checkBox: CheckBox = binding.filterCheckbox
        private val rootLayout: LinearLayout = binding.rootLl
        init {
            rootLayout.setOnClickListener {
                // The gate is read on each click, so replacing clickGate takes effect on the next
                // tap.
                if(clickGate.isEnabled) {
                    if (checkBox.isChecked) {
                        selectedItems.remove(users[adapterPosition].id)
                        changeListener.onCheckChanged(adapterPosition,selectionType,false)
                    } else {
                        selectedItems[users[adapterPosition].id] = users[adapterPosition]
                        changeListener.onCheckChanged(adapterPosition,selectionType,true)
                    }

                    notifyItemChanged(adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckViewHolder {
        val binding = ItemFilterCheckBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CheckViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CheckViewHolder, position: Int) {
        holder.nameText.text = users[position].name
        holder.checkBox.isChecked = selectedItems.get(users[position].id)!=null
    }

    fun setSelectedItems(selectedItems: HashMap<Int, UserType>) {
        this.selectedItems = selectedItems
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        // With showAll false, 12 users give 5 rows and 3 users give 3.
        return if (showAll) users.size else users.size.coerceAtMost(5)
    }

    interface CheckChangeListener {
        fun onCheckChanged(position: Int, selectionType: Int, isChecked: Boolean)
    }

    interface ClickGate {
        val isEnabled: Boolean
    }
}
