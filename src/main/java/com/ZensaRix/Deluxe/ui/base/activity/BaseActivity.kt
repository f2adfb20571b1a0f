/*
 * After the platform's onCreate, it inflates the subclass layout, then calls initialize, so views
 * already exist there.
 */
package com.ZensaRix.Deluxe.ui.base.activity

import android.app.Activity
import android.os.Bundle

abstract class BaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initialize(savedInstanceState)
    }

    abstract fun getLayoutId(): Int

    abstract fun initialize(savedInstanceState: Bundle?)
}
