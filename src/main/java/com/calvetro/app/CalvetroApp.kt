/*
 * Creates the repository and update installer once per process in onCreate, before any Activity
 * reads them.
 */
package com.calvetro.app

import android.app.Application
import com.calvetro.app.data.Repository
import com.calvetro.app.data.UpdateInstaller

/** App-scoped singletons: the repository and the update installer. */
class CalvetroApp : Application() {
  lateinit var repo: Repository
    private set
  lateinit var updates: UpdateInstaller
    private set

  override fun onCreate() {
    super.onCreate()
    repo = Repository(this)
    updates = UpdateInstaller(this)
  }
}
