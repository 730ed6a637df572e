// Stand-in for the Unity Ads class com.unity3d.ads.core.domain.LifecycleEvent (SDK not served):
// only the events AndroidGetLifecycleFlow constructs, each carrying the activity it was raised for.
package com.unity3d.ads.core.domain

import android.app.Activity
import android.os.Bundle
import java.lang.ref.WeakReference

sealed class LifecycleEvent {
    data class Created(val activity: WeakReference<Activity>, val bundle: Bundle?) : LifecycleEvent()
    data class Started(val activity: WeakReference<Activity>) : LifecycleEvent()
    data class Resumed(val activity: WeakReference<Activity>) : LifecycleEvent()
    data class Paused(val activity: WeakReference<Activity>) : LifecycleEvent()
    data class Stopped(val activity: WeakReference<Activity>) : LifecycleEvent()
    data class SaveInstanceState(val activity: WeakReference<Activity>, val bundle: Bundle) : LifecycleEvent()
    data class Destroyed(val activity: WeakReference<Activity>) : LifecycleEvent()
}
