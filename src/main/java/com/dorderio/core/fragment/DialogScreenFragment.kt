/*
 * Turns a dialog fragment into a screen. onCreateDialog picks a bottom sheet or the platform
 * dialog by type, and onCreateView inflates layoutId(). The view callback hands on to the
 * one-argument onViewCreated, which by default calls setupViews, so subclasses override these open
 * hooks rather than the lifecycle methods. Each start runs configureDialog on the current dialog,
 * after the base class has started it.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A screen shown as a dialog: a bottom sheet by default, or a plain dialog. Its view is inflated
 * from layoutId().
 */
abstract class DialogScreenFragment : DialogFragment() {

    enum class Type { SHEET, NATIVE }

    /**
     * Subclasses override this to choose NATIVE; isSheet follows it unless isSheet is overridden
     * itself.
     */
    open val type: Type get() = Type.SHEET

    open val isSheet: Boolean get() = type == Type.SHEET

    /**
     * True while the fragment is not added or is being removed.
     */
    val inactive: Boolean get() = !isAdded || isRemoving

    /**
     * A hidden dialog skips the work it does on resume.
     */
    val ignoreResume: Boolean get() = isHidden

    /**
     * layoutId() returns this unless a subclass overrides layoutId() itself.
     */
    open val dialogLayoutId: Int get() = 0

    open fun layoutId() = dialogLayoutId

    /**
     * Sizes or styles the dialog each time it starts.
     */
    open fun configureDialog(d: Dialog) {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        if (isSheet) BottomSheetDialog(requireContext(), theme) else super.onCreateDialog(savedInstanceState)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    open fun onViewCreated(savedInstanceState: Bundle?) = setupViews(savedInstanceState)

    open fun setupViews(savedInstanceState: Bundle?) {}

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment shows no dialog, and configureDialog is then skipped.
        dialog?.let(::configureDialog)
    }
}

val DialogScreenFragment.name: String
    get() = tag ?: javaClass.simpleName
