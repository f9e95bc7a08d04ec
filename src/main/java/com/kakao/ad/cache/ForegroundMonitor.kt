/*
 * Tracks whether the app has any started or resumed activity by counting activity lifecycle
 * callbacks, and tells subscribers when that visible state flips. The callbacks registered in init
 * bump the counters. The first start reports visible at once. Pausing the last resumed activity
 * posts a 700 ms check on the main looper, and a resume inside that window cancels it, so
 * switching between activities reports nothing. Each subscription remembers the last value it got
 * and forwards only changes.
 */
package com.kakao.ad.cache

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class ForegroundMonitor private constructor(application: Application) {

    /**
     * Number of activities between onStart and onStop.
     */
    private var startedCount = 0

    private var resumedCount = 0

    /**
     * Reported state, which can lag behind the counters while the delayed check is pending.
     */
    private var visible = false

    private var resumed = false

    /**
     * Copy-on-write, so a subscriber that disposes itself during forEach removes itself without
     * disturbing the running iteration.
     */
    private val visibilityObservers = CopyOnWriteArrayList<ForegroundSubscription>()

    private val resumeObservers = CopyOnWriteArrayList<ForegroundSubscription>()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs 700 ms after the last pause. It clears resumed first, because the visibility check only
     * reports hidden once resumed is false.
     */
    private val stopCheckTask = Runnable {
        notifyResumeObserversHidden()
        notifyVisibilityObserversHidden()
    }

    companion object Installer {
        fun create(context: Context): ForegroundMonitor {
            // Each call makes a new monitor with its own registered callbacks.
            val application = context.applicationContext as Application
            return ForegroundMonitor(application)
        }
    }

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {
                onPaused()
            }

            override fun onActivityResumed(activity: Activity) {
                onResumed()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {
                onStarted()
            }

            override fun onActivityStopped(activity: Activity) {
                onStopped()
            }
        })
    }

    private fun onPaused() {
        --resumedCount
        if (resumedCount == 0) {
            handler.postDelayed(stopCheckTask, 700)
        }
    }

    /**
     * If resumed is still true here, a pause check is pending: for example, A pauses (count 0,
     * check posted) and B resumes within 700 ms (count 1). That check is cancelled, and observers
     * see no change.
     */
    private fun onResumed() {
        ++resumedCount
        if (resumedCount == 1) {
            if (!resumed) {
                resumed = true
                resumeObservers.forEach {
                    it.emitIfChanged(true)
                }
            } else {
                handler.removeCallbacks(stopCheckTask)
            }
        }
    }

    private fun onStarted() {
        ++startedCount
        if (startedCount == 1 && !visible) {
            visible = true
            visibilityObservers.forEach {
                it.emitIfChanged(true)
            }
        }
    }

    /**
     * Right after a pause, resumed is still true, so this emits nothing; the delayed task reports
     * hidden later.
     */
    private fun onStopped() {
        --startedCount
        notifyVisibilityObserversHidden()
    }

    private fun notifyResumeObserversHidden() {
        if (resumedCount == 0) {
            resumed = false
            resumeObservers.forEach {
                it.emitIfChanged(false)
            }
        }
    }

    private fun notifyVisibilityObserversHidden() {
        if (startedCount == 0 && !resumed) {
            visible = false
            visibilityObservers.forEach {
                it.emitIfChanged(false)
            }
        }
    }

    /**
     * The current state is emitted unconditionally so the subscription's lastValue matches. A
     * callback that disposes during that first emit is never added.
     */
    fun subscribe(onNext: (Disposable, Boolean) -> Unit): Disposable {
        val subscription = ForegroundSubscription(onNext) {
            visibilityObservers.remove(it)
        }
        subscription.emit(visible)
        if (!subscription.isDisposed) {
            visibilityObservers.add(subscription)
        }
        return subscription
    }

    private class ForegroundSubscription(
            private val onNext: (Disposable, Boolean) -> Unit,
            private val onDisposed: (ForegroundMonitor.ForegroundSubscription) -> Unit) : Disposable {

        private var disposed = false

        /**
         * Starts false; emitIfChanged drops repeats of this value and anything sent after dispose.
         */
        private var lastValue = false

        override fun dispose() {
            if (disposed) return

            disposed = true
            onDisposed(this)
        }

        fun emit(value: Boolean) {
            lastValue = value
            onNext(this, value)
        }

        fun emitIfChanged(value: Boolean) {
            if (!disposed && lastValue != value) {
                lastValue = value
                onNext(this, value)
            }
        }

        override fun isDisposed(): Boolean {
            return disposed
        }
    }
}
