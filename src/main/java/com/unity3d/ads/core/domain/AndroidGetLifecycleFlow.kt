package com.unity3d.ads.core.domain

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Use case that takes in an Application context and produces a flow
 * of [LifecycleEvent] events. These events are the result of Activities
 * from the context's process lifecycle state changing.
 */
class AndroidGetLifecycleFlow(private val applicationContext: Context) {
    /**
     * Returns a flow representing the lifecycle events of activities from the
     * Application context provided.
     *
     * @return Flow<LifecycleEvent> representing the lifecycle events of activities
     * from the Application context provided.
     */
    operator fun invoke(): Flow<LifecycleEvent> = when (applicationContext) {
        is Application -> channelFlow {
            // Each callback forwards its event into the channel from a new coroutine
            val listener = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                    // Each event is sent from its own coroutine, so the callback never suspends
                    // the main thread, but events raised close together may reach the collector
                    // out of order.
                    launch { send(LifecycleEvent.Created(WeakReference(activity), bundle)) }
                }

                // The activity is held weakly so a slow collector does not keep a finished
                // activity in memory.
                override fun onActivityStarted(activity: Activity) {
                    launch { send(LifecycleEvent.Started(WeakReference(activity))) }
                }

                override fun onActivityResumed(activity: Activity) {
                    launch { send(LifecycleEvent.Resumed(WeakReference(activity))) }
                }

                override fun onActivityPaused(activity: Activity) {
                    launch { send(LifecycleEvent.Paused(WeakReference(activity))) }
                }

                override fun onActivityStopped(activity: Activity) {
                    launch { send(LifecycleEvent.Stopped(WeakReference(activity))) }
                }

                override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
                    launch { send(LifecycleEvent.SaveInstanceState(WeakReference(activity), bundle)) }
                }

                override fun onActivityDestroyed(activity: Activity) {
                    launch { send(LifecycleEvent.Destroyed(WeakReference(activity))) }
                }
            }
            // Registration happens inside the flow builder, so nothing is observed until the flow
            // is collected, and events from earlier activity changes are never replayed.
            applicationContext.registerActivityLifecycleCallbacks(listener)

            // The flow stays open until the collector cancels; only then is the listener
            // unregistered, so it never outlives collection and each collection registers its own
            // listener.
            awaitClose {
                applicationContext.unregisterActivityLifecycleCallbacks(listener)
            }
        }
        else -> throw IllegalArgumentException("Application context is required")
    }
}
