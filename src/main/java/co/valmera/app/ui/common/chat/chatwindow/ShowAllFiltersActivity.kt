/*
 * Lets the user pick batches or courses from a paged, searchable list and returns the picks to the
 * caller. onCreate reads the type and the current selection from the intent, attaches the
 * presenter, builds the list and asks for the first page; pages arrive in onFiltersLoaded, which
 * fills recipientsList and hands selectedItems to the adapter. Row taps come back through
 * onCheckChanged, which keeps the map and the count label current, and Done returns the map as
 * SELECTED_IDS with RESULT_OK.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter
import databinding.ActivityShowAllFiltersBinding
import javax.inject.Inject
import filters.FiltersView

class ShowAllFiltersActivity : BaseActivity(), FilterCheckAdapter.CheckChangeListener, FiltersView {
    @Inject
    lateinit var presenter: SelectRecipientPresenter<FiltersView>
    private lateinit var binding: ActivityShowAllFiltersBinding
    private var adapter: FilterCheckAdapter? = null
    private var filterType: Int? = null
    /**
     * The adapter holds this same list, so it is only cleared and appended, never replaced.
     */
    var recipientsList: ArrayList<UserType> = ArrayList()
    /**
     * Shared with the adapter after onFiltersLoaded, so both write the same entries.
     */
    var selectedItems: HashMap<Int, UserType> = HashMap()

    /**
     * Left empty; this screen fills its list only through onFiltersLoaded.
     */
    override fun onDataCleared() {

    }
    override fun onUsersLoaded(clear: Boolean, users: ArrayList<ChatUser>, offset: Int, total: Int, hasMore: Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShowAllFiltersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives 0, which onFiltersLoaded treats as courses, like any value other
        // than 1.
        filterType = intent.getIntExtra("EXTRA_TYPE", 0)
        // The extra is required: a missing one makes the cast to a non-null map throw.
        selectedItems = intent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, UserType>
        // Must run before loadUsers, since presenter is only set by injection.
        attachPresenter()

        setupToolbar()
        setupRecyclerView()
        presenter.loadUsers(true, filterType.toString(), null)
        setupSearch()
        setupDoneButton()

        binding.tvBatchAndCourseSelectedText.text = getString(
            R.string.batches_selected,
            selectedItems.size
        )

    }

    private fun setupRecyclerView() {
        binding.rvBatchesAndCourses.layoutManager = LinearLayoutManager(this)

        // Setup adapter
        adapter = FilterCheckAdapter(this, recipientsList, 0, true, this, AlwaysSelectable())
        binding.rvBatchesAndCourses.adapter = adapter
        binding.rvBatchesAndCourses.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val itemCount = recyclerView.adapter?.itemCount
                // Example: 20 rows with the last visible at index 19 gives 20 == 20, so the next
                // page loads using the current search text.
                if (lastVisibleItemPosition + 1 == itemCount && !presenter.isLoading && presenter.hasNextPage) {
                    presenter.loadUsers(
                        false,
                        filterType.toString(),
                        binding.includeSearch.etSearch.text.toString()
                    )
                }
            }
        })
    }

    private fun setupDoneButton() {
        binding.btnDone.setOnClickListener {
            val intent = Intent()
            intent.putExtra("SELECTED_IDS", selectedItems)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        binding.toolbar.title = getString(R.string.select_batches)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupSearch() {
        binding.includeSearch.etSearch.hint = getString(R.string.label_search)
        binding.includeSearch.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only non-empty text starts a fresh search; clearing the box does not reload the
                // unfiltered list.
                if (s != null && s.isNotEmpty() && adapter != null) {
                    presenter.loadUsers(true, filterType.toString(), s.toString().trim())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun attachPresenter() {
        getActivityComponent()?.inject(this)
        presenter.attachView(this)
    }

    override fun onCheckChanged(position: Int, selectionType: Int, isChecked: Boolean) {
        if (isChecked){
            // position indexes recipientsList because the adapter draws that same list.
            selectedItems[recipientsList[position].id] = recipientsList[position]
        } else {
            selectedItems.remove(recipientsList[position].id)
        }

        binding.tvBatchAndCourseSelectedText.text = getString(R.string.batches_selected, selectedItems.size)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Leaves without setResult, so the caller gets no selection back; only Done returns
            // one.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFiltersLoaded(clear: Boolean, usersResponse: FiltersData) {
        if (clear)
            recipientsList.clear()
        if (filterType == 1) {
            usersResponse.data?.batchData?.batchesList?.let { recipientsList.addAll(it) }
        } else {
            usersResponse.data?.courseData?.coursesList?.let { recipientsList.addAll(it) }
        }
        // Passes this screen's map so adapter taps and onCheckChanged edit one map.
        adapter!!.setSelectedItems(selectedItems)
        adapter!!.notifyDataSetChanged()
    }
}
