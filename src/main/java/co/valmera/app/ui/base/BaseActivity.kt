package co.valmera.app.ui.base

import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.di.component.ActivityComponent
import mvp.MvpView

abstract class BaseActivity : AppCompatActivity(), MvpView {
    private val component by lazy { ActivityComponent(this) }

    fun getActivityComponent(): ActivityComponent? = component
}
