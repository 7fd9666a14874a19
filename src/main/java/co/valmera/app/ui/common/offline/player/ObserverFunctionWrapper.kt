/*
 * Adapts a plain Kotlin function into a LiveData Observer that forwards each value it receives to
 * that function.
 */
package co.valmera.app.ui.common.offline.player

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverFunctionWrapper(val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(t: Any?) {
        function.invoke(t)
    }

    override fun getFunctionDelegate(): Function<Unit> = function

    /**
     * Equality, like hashCode, depends only on the wrapped function, so two wrappers around the
     * same function count as one observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*>)
            return false
        if (other !is FunctionAdapter)
            return false
        return getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
