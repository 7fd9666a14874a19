/*
 * Shows a bottom sheet for filtering chat recipients by four groups: single recipients, batches,
 * courses and app-download options. The passed lists are copied into the sheet's own lists, but
 * the passed selection maps are kept and edited in place, and Done hands all of them back to the
 * host SelectRecipientActivity through onFiltersApplied. The adapters report ticks through
 * onCheckChanged and onItemSelectionChanged, and updateSelectionState then sets three enable flags
 * that each adapter's ClickGate reads. Batches and courses can also be picked in
 * ShowAllFiltersActivity, started with request codes 200 and 201, whose returned map
 * onActivityResult merges back in. onCreateView must run before any handler, because nearly all of
 * them touch binding.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import utils.StringUtils
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.FragmentRecipientFilterBinding

/**
 * The lists are copied in init, while the four hash maps are stored as they are, so until a map is
 * replaced its changes show up in the caller's map.
 */
class RecipientFilterSheet(
    recipientsList: List<UserType>,
    batchesList: List<UserType>,
    coursesList: List<UserType>,
    appDownloads: AppDownloads?,
    recipientsHash: HashMap<Int, UserType>,
    batchesHash: HashMap<Int, UserType>,
    coursesHash: HashMap<Int, UserType>,
    appDownloadsHash: HashMap<Int, UserType>,
) : BottomSheetDialogFragment(), FilterCheckAdapter.CheckChangeListener,
    FilterOptionAdapter.SelectionListener {

    /** The sheet as the system restores it, with no lists or selections. */
    constructor() : this(emptyList(), emptyList(), emptyList(), null, HashMap(), HashMap(), HashMap(), HashMap())

    /**
     * Set in onCreateView; any handler that runs before that throws because the property is not
     * yet initialized.
     */
    private lateinit var binding: FragmentRecipientFilterBinding
    /**
     * Captured in onCreateView and used only to dismiss the sheet from Close and Done.
     */
    private var dialog: Dialog? = null

    // Adapters
    private var recipientsAdapter: FilterCheckAdapter? = null
    /**
     * These stay null if activity was null when setupRecyclerViews ran, and every later use goes
     * through ?. so nothing happens in that case.
     */
    private var batchesAdapter: FilterCheckAdapter? = null
    private var coursesAdapter: FilterCheckAdapter? = null
    private var appDownloadsAdapter: FilterOptionAdapter? = null

    // Data lists
    private val recipientsList = mutableListOf<UserType>()
    /**
     * Filled by the init block at the end of the class, which runs after these initializers.
     */
    private val batchesList = mutableListOf<UserType>()
    private val coursesList = mutableListOf<UserType>()
    private val appDownloadsList = mutableListOf<UserType>()

    /**
     * The caller's own map, keyed by UserType.id, so ticking the same item twice still leaves a
     * single entry.
     */
    private val selectedRecipients = recipientsHash
    /**
     * A var because onActivityResult swaps in the map returned by ShowAllFiltersActivity, after
     * which the caller's batchesHash no longer follows the sheet.
     */
    private var selectedBatches = batchesHash
    private var selectedCourses = coursesHash
    private val selectedAppDownloads = appDownloadsHash
    /**
     * Title for the app-download section; null when no AppDownloads was passed.
     */
    private var sectionName = appDownloads?.sectionName

    /**
     * Set in onCreateView from whether appDownloadsList has items, and every later app-download UI
     * change is skipped when it is false.
     */
    private var hasAppDownloads = false
    /**
     * These two track list positions 0 and 1 only; selecting any other position changes the map
     * but not these flags.
     */
    private var isAppDownloadOneSelected = false
    private var isAppDownloadTwoSelected = false
    /**
     * False while recipients are ticked and app downloads exist, and reported to
     * FilterOptionAdapter through isSelectionEnabled.
     */
    private var selectAllEnabled = true

    private val FULL_ALPHA = 1.0f
    private val DISABLED_ALPHA = 0.4f

    override val isSelectionEnabled: Boolean get() = selectAllEnabled

    /**
     * Hands the adapter the live map, so its view of the selection follows each put and remove
     * below.
     */
    override val selectedItems: HashMap<Int, UserType> get() = selectedAppDownloads

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRecipientFilterBinding.inflate(inflater, container, false)
        dialog = getDialog()

        // Initialize UI visibility
        binding.llAppDownloads.visibility = StringUtils.visibleIf(appDownloadsList.isNotEmpty())
        // The recipients section is never hidden, while the other three sections show only when
        // their list has items at creation.
        hasAppDownloads = appDownloadsList.isNotEmpty()
        binding.llCourses.visibility = StringUtils.visibleIf(coursesList.isNotEmpty())
        binding.llBatches.visibility = StringUtils.visibleIf(batchesList.isNotEmpty())

        setupRecyclerViews()
        setupClickListeners()

        // Initial state setup
        if (hasAppDownloads && selectedRecipients.isNotEmpty()) {
            // When the sheet opens with recipients already ticked, the app-download options start
            // dimmed and not selectable.
            selectAllEnabled = false
            binding.llAppDownloads.alpha = DISABLED_ALPHA
        }
        // On a new sheet both flags are false, so this call just enables all three sections and
        // writes the two counts.
        updateSelectionState(
            isAppDownloadOneSelected,
            isAppDownloadTwoSelected
        )

        // The sheet is expanded only once the dialog is shown, when its internal container view
        // exists.
        getDialog()?.setOnShowListener { dialog -> expandBottomSheet(dialog) }

        return binding.root
    }

    /**
     * Finds the Material bottom sheet container by R.id.design_bottom_sheet and sets its behavior
     * to fully expanded; the cast throws if the dialog is not a BottomSheetDialog, and nothing
     * changes if the container is missing.
     */
    private fun expandBottomSheet(dialog: DialogInterface) {
        val d = dialog as BottomSheetDialog
        val bottomSheetInternal =
            d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behaviour =
            if (bottomSheetInternal != null) BottomSheetBehavior.from(
                bottomSheetInternal
            ) else null
        behaviour?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Each FilterCheckAdapter gets the type code 0, 1 or 2 that comes back as the type in
     * onCheckChanged, plus a ClickGate bound to that section's enable flag.
     */
    private fun setupRecyclerViews() {
        // Recipients
        binding.rvRecipients.layoutManager = LinearLayoutManager(activity)
        recipientsAdapter = activity?.let {
            FilterCheckAdapter(
                it,
                recipientsList,
                0,
                true,
                this,
                object : FilterCheckAdapter.ClickGate {
                    // The getter reads the flag on every call, so later changes from
                    // updateSelectionState apply without rebuilding the adapter.
                    override val isEnabled: Boolean get() {
                        return areRecipientsEnabled
                    }
                })
        }
        recipientsAdapter?.setSelectedItems(selectedRecipients)
        binding.rvRecipients.adapter = recipientsAdapter

        // Batches
        binding.rvBatches.layoutManager = LinearLayoutManager(activity)
        activity?.let {
            batchesAdapter = FilterCheckAdapter(
                it,
                batchesList,
                1,
                false,
                this,
                object : FilterCheckAdapter.ClickGate {
                    override val isEnabled: Boolean get() {
                        return areBatchesEnabled
                    }
                })
        }
        batchesAdapter?.setSelectedItems(selectedBatches)
        binding.rvBatches.adapter = batchesAdapter

        // Courses
        binding.rvCourses.layoutManager = LinearLayoutManager(activity)
        activity?.let {
            coursesAdapter = FilterCheckAdapter(it,
                coursesList,
                2,
                false,
                this,
                object : FilterCheckAdapter.ClickGate {
                    override val isEnabled: Boolean get() {
                        return areCoursesEnabled
                    }
                })
        }
        coursesAdapter?.setSelectedItems(selectedCourses)
        binding.rvCourses.adapter = coursesAdapter

        // App Downloads
        if (hasAppDownloads) {
            // With a horizontal staggered grid the span count is the number of rows, so one option
            // fills one row and three options lay out over two rows that scroll sideways.
            val spanCount = if (appDownloadsList.size > 1) 2 else 1
            val layoutManager = StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL)
            binding.rvAppDownloads.layoutManager = layoutManager
            appDownloadsAdapter = activity?.let {
                FilterOptionAdapter(
                    it,
                    appDownloadsList,
                    this@RecipientFilterSheet
                )
            }
            binding.rvAppDownloads.adapter = appDownloadsAdapter
            binding.tvAppDownloadsTitle.text = sectionName
        }

        // Counts come from the selection maps, so batches and courses picked before opening are
        // reflected at once.
        binding.tvBatchesSelected.text = getString(R.string.batches_selected, selectedBatches.size)
        binding.tvCoursesSelected.text = getString(R.string.courses_selected, selectedCourses.size)
    }

    private fun setupClickListeners() {
        binding.ivClose.setOnClickListener { onCloseClick(it) }
        binding.tvViewAllBatches.setOnClickListener { onBatchesFilterClick(it) }
        binding.tvViewAllCourses.setOnClickListener { onCoursesFilterClick(it) }
        binding.tvClearAll.setOnClickListener { onClearAllClick(it) }
        binding.btnDone.setOnClickListener { onDoneClick(it) }
    }

    /**
     * Dismisses without calling onFiltersApplied, but ticks already written into the caller's maps
     * stay there.
     */
    fun onCloseClick(view: View?) {
        dialog?.dismiss()
    }

    /**
     * Opens the full batch list only while batches are enabled; EXTRA_TYPE 1 matches the batches
     * adapter's type code and the map travels as a Serializable extra.
     */
    fun onBatchesFilterClick(view: View?) {
        if (batchesAdapter?.clickGate?.isEnabled == true) {
            activity?.startActivityForResult(
                Intent(activity, ShowAllFiltersActivity::class.java).apply {
                    putExtra(
                        "EXTRA_TYPE",
                        1
                    )
                    putExtra(
                        "SELECTED_IDS",
                        selectedBatches
                    )
                },
                200
            )
        }
    }

    /**
     * Same as for batches, with type 2 and request code 201 for courses.
     */
    fun onCoursesFilterClick(view: View?) {
        if (coursesAdapter?.clickGate?.isEnabled == true) {
            activity?.startActivityForResult(
                Intent(activity, ShowAllFiltersActivity::class.java).apply {
                    putExtra(
                        "EXTRA_TYPE",
                        2
                    )
                    putExtra(
                        "SELECTED_IDS",
                        selectedCourses
                    )
                },
                201
            )
        }
    }

    fun onClearAllClick(view: View?) {
        // The maps are cleared in place rather than replaced, so the caller's maps are emptied
        // too.
        selectedRecipients.clear()
        recipientsAdapter?.setSelectedItems(selectedRecipients)
        selectedBatches.clear()
        batchesAdapter?.setSelectedItems(selectedBatches)
        selectedCourses.clear()
        coursesAdapter?.setSelectedItems(selectedCourses)

        if (hasAppDownloads) {
            isAppDownloadOneSelected = false
            isAppDownloadTwoSelected = false
            // Resetting both flags and then calling updateSelectionState re-enables all three
            // sections.
            selectAllEnabled = true

            binding.llAppDownloads.alpha = FULL_ALPHA
            selectedAppDownloads.clear()
            appDownloadsAdapter?.notifyDataSetChanged()
            updateSelectionState(
                isAppDownloadOneSelected,
                isAppDownloadTwoSelected
            )
        }

        binding.tvBatchesSelected.text = getString(R.string.batches_selected, selectedBatches.size)
        binding.tvCoursesSelected.text = getString(R.string.courses_selected, selectedCourses.size)
    }

    fun onDoneClick(view: View?) {
        // The cast throws if the sheet sits on another activity; when activity is null the call is
        // skipped but the sheet still dismisses.
        val activity = activity as SelectRecipientActivity?
        activity?.onFiltersApplied(
            recipientsList,
            batchesList,
            coursesList,
            appDownloadsList,
            selectedRecipients,
            selectedBatches,
            selectedCourses,
            selectedAppDownloads
        )
        dialog?.dismiss()
    }

    /**
     * type says which adapter reported and position indexes that adapter's list, which is the same
     * list object held here, so both stay in the same order.
     */
    override fun onCheckChanged(position: Int, type: Int, isChecked: Boolean) {
        when (type) {
            0 -> {
                if (isChecked) {
                    if (hasAppDownloads) {
                        // Ticking one recipient locks the app-download options, e.g. a ticked
                        // recipient at position 3 sets alpha to 0.4 and stops further option
                        // selection.
                        selectAllEnabled = false
                        binding.llAppDownloads.alpha = DISABLED_ALPHA
                    }
                    selectedRecipients[recipientsList[position].id] = recipientsList[position]
                } else {
                    if (hasAppDownloads) {
                        selectAllEnabled = selectedRecipients.isEmpty()
                        if (selectedRecipients.isEmpty()) {
                            binding.llAppDownloads.alpha = FULL_ALPHA
                        }
                    }
                    selectedRecipients.remove(recipientsList[position].id)
                }
            }

            1 -> {
                if (isChecked) selectedBatches[batchesList[position].id] =
                    batchesList[position] else selectedBatches.remove(batchesList[position].id)
                // The label is rewritten after every batch tick so the count matches the map size.
                binding.tvBatchesSelected.text = getString(R.string.batches_selected, selectedBatches.size)
            }

            2 -> {
                if (isChecked) selectedCourses[coursesList[position].id] =
                    coursesList[position] else selectedCourses.remove(coursesList[position].id)
                binding.tvCoursesSelected.text = getString(R.string.courses_selected, selectedCourses.size)
            }
        }
    }

    /**
     * Adds or removes the option by id, records positions 0 and 1, then recomputes which sections
     * stay usable.
     */
    override fun onItemSelectionChanged(position: Int, isSelected: Boolean) {
        if (isSelected) {
            selectedAppDownloads[appDownloadsList[position].id] = appDownloadsList[position]
            when (position) {
                0 -> {
                    isAppDownloadOneSelected = true
                }

                1 -> {
                    isAppDownloadTwoSelected = true
                }
            }
        } else {
            when (position) {
                0 -> {
                    isAppDownloadOneSelected = false
                }

                1 -> {
                    isAppDownloadTwoSelected = false
                }
            }
            selectedAppDownloads.remove(appDownloadsList[position].id)
        }

        updateSelectionState(
            isAppDownloadOneSelected,
            isAppDownloadTwoSelected
        )
    }

    /**
     * Centralized method to handle all UI state and data updates for section availability.
     */
    private fun updateSelectionState(isOneSelected: Boolean, isTwoSelected: Boolean) {
        // Everything is enabled first and then narrowed, so deselecting an option gives back any
        // section that is no longer blocked.
        setSectionsEnabled(true)

        if (isOneSelected) {
            if (isTwoSelected) {
                // Both options selected: all three sections are disabled, and batch and course
                // selections are cleared while ticked recipients are kept.
                setSectionsEnabled(false)

                selectedBatches.clear()
                batchesAdapter?.setSelectedItems(selectedBatches)
                selectedCourses.clear()
                coursesAdapter?.setSelectedItems(selectedCourses)
            } else {
                // Only the first option: batches and recipients are dimmed and disabled and batch
                // picks cleared, while courses stay usable.
                binding.llBatches.alpha = DISABLED_ALPHA
                binding.llRecipients.alpha = DISABLED_ALPHA

                selectedBatches.clear()
                batchesAdapter?.setSelectedItems(selectedBatches)

                areBatchesEnabled = false
                areRecipientsEnabled = false
            }
        } else {
            if (isTwoSelected) {
                // Only the second option: courses and recipients are dimmed and disabled and
                // course picks cleared, while batches stay usable.
                binding.llCourses.alpha = DISABLED_ALPHA
                binding.llRecipients.alpha = DISABLED_ALPHA

                selectedCourses.clear()
                coursesAdapter?.setSelectedItems(selectedCourses)

                areRecipientsEnabled = false
                areCoursesEnabled = false
            }
        }

        // Refreshed because the branches above may have emptied either map.
        binding.tvBatchesSelected.text = getString(R.string.batches_selected, selectedBatches.size)
        binding.tvCoursesSelected.text = getString(R.string.courses_selected, selectedCourses.size)
    }

    /**
     * Helper to toggle section alpha and enabled states.
     */
    private fun setSectionsEnabled(enabled: Boolean) {
        val alpha = if (enabled) FULL_ALPHA else DISABLED_ALPHA
        // These are the flags the three ClickGates read, so they decide whether the adapters and
        // the view-all links respond.
        areRecipientsEnabled = enabled
        areBatchesEnabled = enabled
        areCoursesEnabled = enabled

        binding.llBatches.alpha = alpha
        binding.llCourses.alpha = alpha
        binding.llRecipients.alpha = alpha
    }

    /**
     * Handles the results of the two view-all screens started with request codes 200 and 201.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                // When the extra is missing the old map is kept, but the count and the adapter are
                // still refreshed.
                data?.getSerializableExtra("SELECTED_IDS")?.let {
                    selectedBatches = it as HashMap<Int, UserType>
                }
                binding.tvBatchesSelected.text = getString(R.string.batches_selected, selectedBatches.size)
                // Each returned batch is moved to the front, replacing any entry with the same id,
                // e.g. list [A, B, C] with {C} returned becomes [C, A, B]; among several moved
                // batches the HashMap key order decides which lands first.
                if (selectedBatches.size > 0) {
                    for (key in selectedBatches.keys) {
                        val itemsToRemove =
                            batchesList.filter { it.id == key }.toSet()
                        batchesList.removeAll(itemsToRemove)
                        selectedBatches[key]?.let { batchesList.add(0, it) }
                    }
                }
                batchesAdapter?.setSelectedItems(selectedBatches)
            }
        } else if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                data?.getSerializableExtra("SELECTED_IDS")?.let {
                    selectedCourses = it as HashMap<Int, UserType>
                }
                binding.tvCoursesSelected.text = getString(R.string.courses_selected, selectedCourses.size)
                if (selectedCourses.size > 0) {
                    for (key in selectedCourses.keys) {
                        // Removes the first element equal to the returned course and appends it,
                        // so selected courses move to the end of coursesList, unlike batches.
                        selectedCourses[key]?.let { coursesList.remove(it) }
                        selectedCourses[key]?.let { coursesList.add(it) }
                    }
                }
                coursesAdapter?.setSelectedItems(selectedCourses)
            }
        }
    }

    /**
     * Declared before the init block, so they are already true when it runs; only
     * updateSelectionState and setSectionsEnabled change them.
     */
    private var areCoursesEnabled = true
    private var areBatchesEnabled = true
    private var areRecipientsEnabled = true

    companion object {}

    /**
     * Copies the passed lists, so reordering in onActivityResult does not touch the caller's
     * lists; a null AppDownloads or inner list leaves app downloads empty and the section hidden.
     */
    init {
        this.recipientsList.addAll(recipientsList)
        this.batchesList.addAll(batchesList)
        this.coursesList.addAll(coursesList)
        appDownloads?.appDownloadsList?.let { appDownloadsList.addAll(it) }
    }
}
