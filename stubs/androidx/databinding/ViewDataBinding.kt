/*
 * Stand-in for androidx.databinding's ViewDataBinding (the data binding runtime is not served by
 * any registry here): the base of the hand-written binding classes that DataBindingUtil hands
 * out, with the members the app calls, the root view and the lifecycle owner.
 */
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    /** The owner whose lifecycle bound LiveData follows; the layouts bind no expressions here. */
    var lifecycleOwner: LifecycleOwner? = null
}
