/*
 * Keeps one process-wide record of the open chat screens, held as weak references, and animates
 * their window decor views in and out. The most recently registered activity is the "top" one.
 * resumeChat and hideChatView act on it, and hideChatView hides every other registered screen at
 * once. Hiding runs an exit animation whose end action saves the dismiss mode and then finishes
 * the activities; resumeChat reverses this with an entrance animation. Every view change is posted
 * to the main looper. resumeChat does nothing until registerChatActivity has recorded a top
 * activity. hideCalled, mediaExtra and isDismissModeHide are shared between these paths and are
 * reset by clearChatSessionState.
 */
package com.obletor.chat.utils.animation

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.obletor.chat.awsiot.NCWAwsIotManager
import com.obletor.chat.awsiot.NCWConnectionStatus
import com.obletor.chat.model.animation.NCWAnimationConfig
import com.obletor.chat.ui.init.NCWChatSdk
import com.obletor.chat.ui.view.NCWChatActivity
import com.obletor.chat.ui.view.NCWFullScreenMediaActivity
import com.obletor.chat.utils.local_store.NCWAppDataStore
import com.obletor.chat.utils.logger.NCWContextProvider
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking

/**
 * A singleton, so all registered activities and flags live for the whole process and are shared by
 * every chat screen.
 */
internal object NCWChatAnimationHandler {

    /**
     * Set to true by hideChatView and hideViewWithAnimation; resumeChat then reopens the chat screen.
     * Set back to false by resumeChat and clearChatSessionState.
     */
    internal var hideCalled: Boolean = false

    /**
     * The backing field. It stays null until a config is assigned, which is what
     * isAnimationConfigInitialized checks.
     */
    internal var _animationConfig: NCWAnimationConfig? = null
    /**
     * When nothing is assigned, each read builds a fresh default NCWAnimationConfig without
     * storing it, so the "initialized" state does not change and two reads return different
     * instances.
     */
    internal var animationConfig: NCWAnimationConfig
        get() = _animationConfig ?: NCWAnimationConfig()
        set(value) { _animationConfig = value }

    /**
     * Returns true once [animationConfig] has been set for this process.
     */
    fun isAnimationConfigInitialized(): Boolean = _animationConfig != null

    /**
     * Resets the animation config; intended for tests.
     */
    internal fun resetAnimationConfigForTesting() { _animationConfig = null }

    /**
     * Reference to the most recently opened chat activity.
     * Used for operations that should target the topmost chat interface.
     */
    private var currentTopChatActivity: WeakReference<Activity>? = null

    /**
     * Set of active chat activities, enabling management of multiple chat sessions.
     * Activities are stored as weak references to prevent memory leaks.
     */
    private val activeChatActivities = mutableSetOf<WeakReference<Activity>>()

    /**
     * The first value is sent as the "media_url" extra and the second as "media_type" when
     * targetActivity reopens the full-screen media screen. If this is null, both extras are null.
     */
    internal var mediaExtra: Pair<String, String>? = null

    /** Name of the dismiss behavior when it is HIDE, otherwise empty. */
    internal var isDismissModeHide: String = ""

    /**
     * Clears all per-session state so stale data from a previous conversation does not leak.
     */
    fun clearChatSessionState() {
        // Only the flags are reset here; the registered activities and the top-activity reference
        // are kept.
        hideCalled = false
        mediaExtra = null
        isDismissModeHide = ""
    }

    /**
     * The newest registration always becomes the top activity. Because WeakReference compares by
     * identity, registering the same activity twice adds two entries to the set.
     */
    fun registerChatActivity(activity: Activity) {
        // Pruning cleared references first keeps the set from filling up with dead entries.
        cleanUpActivities()
        activeChatActivities.add(WeakReference(activity))
        currentTopChatActivity = WeakReference(activity)
    }

    internal fun unregisterChatActivity(activity: Activity) {
        // Removes every entry for this activity plus any already-cleared ones.
        // currentTopChatActivity is not touched, so it can still point at this activity until that
        // is collected.
        activeChatActivities.removeAll { it.get() == activity || it.get() == null }
    }

    /**
     * Pruning first means that collected activities never count as active.
     */
    internal fun hasActiveChatActivity(): Boolean {
        cleanUpActivities()
        return activeChatActivities.isNotEmpty()
    }

    private fun cleanUpActivities() {
        activeChatActivities.removeAll { it.get() == null }
    }

    /**
     * Returns without doing anything when there is no top activity or it has been collected.
     * Otherwise it brings the top screen back with the configured entrance animation.
     */
    internal fun resumeChat(animationConfig: NCWAnimationConfig) {
        val topActivity = currentTopChatActivity?.get() ?: return
        Handler(Looper.getMainLooper()).post {
            val connectionStatus = NCWAwsIotManager.connectionStatus
            // The reconnect callback runs only for the DISCONNECTED and RE_CONNECTED states, and
            // it runs before any view work.
            if (connectionStatus == NCWConnectionStatus.DISCONNECTED ||
                connectionStatus == NCWConnectionStatus.RE_CONNECTED) {
                onAwsReconnectOrDisconnect?.invoke()
            }
            val rootView = topActivity.window.decorView
            val isNavigationNeeded = hideCalled || rootView.alpha == 0f || rootView.translationX != 0f
                    || rootView.scaleX != 1f || rootView.scaleY != 1f
            // Clearing the flag and restoring the identity transform gives every animation branch
            // below a known starting point.
            hideCalled = false
            rootView.resetViewProperties()

            when (animationConfig.animationType) {
                NCWAnimationType.FADE -> {
                    if (isNavigationNeeded) topActivity.targetActivity()
                    // The view fades from 0 to 1 over the configured duration. A hardware layer is
                    // kept for the length of the animation and dropped in the end action.
                    rootView.alpha = 0f
                    rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    rootView.animate()
                        .alpha(1f)
                        .setDuration(animationConfig.duration)
                        .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
                }

                NCWAnimationType.SLIDE -> {
                    // The work is posted to the decor view so that its width is measured. For
                    // example, a width of 1080 starts the view at translationX 1080, just off the
                    // right edge, and slides it to 0.
                    rootView.post {
                        if (isNavigationNeeded) topActivity.targetActivity()
                        rootView.translationX = rootView.width.toFloat()
                        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        rootView.animate()
                            .translationX(0f)
                            .setDuration(animationConfig.duration)
                            .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                            .start()
                    }
                }

                NCWAnimationType.SCALE -> {
                    if (isNavigationNeeded) topActivity.targetActivity()
                    // The view grows from 80% to full size on both axes.
                    rootView.scaleX = 0.8f
                    rootView.scaleY = 0.8f
                    rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    rootView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(animationConfig.duration)
                        .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
                }

                // The properties are set directly, and an animator with no targets only waits for
                // the duration before its end action removes the hardware layer.
                NCWAnimationType.SYSTEM -> {
                    if (isNavigationNeeded) topActivity.targetActivity()
                    rootView.alpha = 1f
                    rootView.translationX = 0f
                    rootView.scaleX = 1f
                    rootView.scaleY = 1f
                    rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    rootView.animate()
                        .setDuration(animationConfig.duration)
                        .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
                }

                // Nothing is animated and no layer type is changed; the view just snaps to full
                // alpha and the identity transform.
                NCWAnimationType.NONE -> {
                    if (isNavigationNeeded) topActivity.targetActivity()
                    rootView.alpha = 1f
                    rootView.translationX = 0f
                    rootView.scaleX = 1f
                    rootView.scaleY = 1f
                }
            }
        }
    }

    /**
     * Invoked by resumeChat when the connection is down or has just been re-established. If it is
     * null, nothing happens.
     */
    internal var onAwsReconnectOrDisconnect: (() -> Unit)? = null

    /**
     * Plays the same entrance animations as resumeChat on the given activity, but it does not
     * navigate, does not check the connection and does not change any shared state.
     */
    internal fun showLaunchAnimation(animationConfig: NCWAnimationConfig, activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            val rootView = activity.window.decorView
            when (animationConfig.animationType) {
                NCWAnimationType.FADE -> {
                    rootView.alpha = 0f
                    rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    rootView.animate()
                        .alpha(1f)
                        .setDuration(animationConfig.duration)
                        .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
                }

                NCWAnimationType.SLIDE -> {
                    rootView.post {
                        rootView.translationX = rootView.width.toFloat()
                        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        rootView.animate()
                            .translationX(0f)
                            .setDuration(animationConfig.duration)
                            .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                            .start()
                    }
                }

                NCWAnimationType.SCALE -> {
                    rootView.scaleX = 0.8f
                    rootView.scaleY = 0.8f
                    rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    rootView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(animationConfig.duration)
                        .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
                }

                NCWAnimationType.SYSTEM -> {
                    rootView.alpha = 1f
                    rootView.translationX = 0f
                    rootView.scaleX = 1f
                    rootView.scaleY = 1f
                    rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    rootView.animate()
                        .setDuration(animationConfig.duration)
                        .withEndAction { rootView.setLayerType(View.LAYER_TYPE_NONE, null) }
                        .start()
                }

                NCWAnimationType.NONE -> {
                    rootView.alpha = 1f
                    rootView.translationX = 0f
                    rootView.scaleX = 1f
                    rootView.scaleY = 1f
                }
            }
        }
    }

    /**
     * Only the top activity plays the exit animation and so goes through the dismiss handling.
     * hideCalled is set after every screen has been handled.
     */
    internal fun hideChatView(animationConfig: NCWAnimationConfig, dismissBehavior: NCWDismissBehavior) {
        Handler(Looper.getMainLooper()).post {
            cleanUpActivities()
            val topActivity = currentTopChatActivity?.get()
            activeChatActivities.forEach { weakRef ->
                weakRef.get()?.also { context ->
                    val rootView = context.window.decorView
                    // If the top reference has been cleared, no entry matches it, so every screen
                    // is hidden instantly and no exit animation runs.
                    if (context == topActivity) {
                        hideViewWithAnimation(rootView, animationConfig, dismissBehavior)
                    } else {
                        // Other chat windows are hidden right away, without animation.
                        rootView.visibility = View.INVISIBLE
                    }
                }
            }
            hideCalled = true
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun Activity.targetActivity() {
        // The target is chosen from the runtime simple class name of the receiver. Any other class
        // reopens the main chat screen.
        val targetIntentActivity = when {
            javaClass.simpleName == "NCWFullScreenMediaActivity" -> {
                Intent(this, NCWFullScreenMediaActivity::class.java).apply {
                    // REORDER_TO_FRONT brings an instance that is already running to the front
                    // instead of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    putExtra("media_url", mediaExtra?.first)
                    putExtra("media_type", mediaExtra?.second)
                }
            }
            else -> {
                Intent(this, NCWChatActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }
            }
        }
        startActivity(targetIntentActivity)
    }

    /**
     * Restores the view to full alpha and identity transform.
     */
    private fun View.resetViewProperties() {
        alpha = 1f
        translationX = 0f
        scaleX = 1f
        scaleY = 1f
    }

    /**
     * Records the flags first and then plays the reverse of the entrance animation. Every branch
     * ends in handleDismissBehavior, either from the animator's end action or, for NONE,
     * synchronously.
     */
    internal fun hideViewWithAnimation(
        view: View,
        animationConfig: NCWAnimationConfig,
        dismissBehavior: NCWDismissBehavior
    ) {
        hideCalled = true

        // Holds "HIDE" only for the HIDE behavior and is empty for every other behavior.
        isDismissModeHide = when (dismissBehavior) {
            NCWDismissBehavior.HIDE -> NCWDismissBehavior.HIDE.name
            else -> ""
        }

        when (animationConfig.animationType) {
            NCWAnimationType.FADE -> {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                view.animate()
                    .alpha(0f)
                    .setDuration(animationConfig.duration)
                    .withEndAction { handleDismissBehavior(dismissBehavior, view) }
                    .start()
            }

            NCWAnimationType.SLIDE -> {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // The post waits for layout so that the width is known. Sliding by the full width
                // moves the view off the right edge.
                view.post {
                    view.animate()
                        .translationX(view.width.toFloat())
                        .setDuration(animationConfig.duration)
                        .withEndAction { handleDismissBehavior(dismissBehavior, view) }
                        .start()
                }
            }

            // The view shrinks to 80%, the same size the SCALE entrance starts from.
            NCWAnimationType.SCALE -> {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                view.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(animationConfig.duration)
                    .withEndAction { handleDismissBehavior(dismissBehavior, view) }
                    .start()
            }

            NCWAnimationType.SYSTEM -> {
                // The identity transform is restored and an animator with no targets just waits
                // out the duration before dismissing.
                view.post {
                    view.alpha = 1f
                    view.translationX = 0f
                    view.scaleX = 1f
                    view.scaleY = 1f
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    view.animate()
                        .setDuration(animationConfig.duration)
                        .withEndAction { handleDismissBehavior(dismissBehavior, view) }
                        .start()
                }
            }

            NCWAnimationType.NONE -> {
                handleDismissBehavior(dismissBehavior, view)
            }
        }
    }

    /**
     * Saves the dismiss mode and then closes the chat screens. When no application context is
     * available, the save is skipped.
     */
    internal fun handleDismissBehavior(dismissBehavior: NCWDismissBehavior, view: View) {
        val context = NCWContextProvider.getAppContextOrNull()
        if (context != null) {
            // runBlocking holds the calling thread, which is the UI thread when this comes from an
            // animator end action, until the datastore write finishes.
            runBlocking { NCWAppDataStore(context).saveDismissMode(dismissBehavior.name) }
        }
        when {
            // DESTROY tears down every chat activity and reloads the theme.
            dismissBehavior.name == "DESTROY" -> {
                // DESTROY is matched by the enum name. finishAffinity also finishes the activities
                // below each chat screen in the same affinity, and the theme is then reset and
                // fetched again.
                activeChatActivities.forEach { it.get()?.finishAffinity() }
                activeChatActivities.removeAll { it.get() == null }
                NCWChatSdk.setThemeData()
                NCWContextProvider.getAppContextOrNull()?.let {
                    NCWChatSdk.fetchAndStoreTheme(
                        it,
                        NCWChatSdk.botRefId.toString(),
                    )
                }
            }
            else -> {
                // Every other behavior, HIDE included, finishes each live chat activity but does
                // not prune the set here.
                activeChatActivities.forEach { weakRef ->
                    weakRef.get()?.finish()
                }
            }
        }
        // Drops the hardware layer that the exit animation enabled.
        view.setLayerType(View.LAYER_TYPE_NONE, null)
    }
}
