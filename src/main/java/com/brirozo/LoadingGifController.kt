/*
 * Controls the loading animation, a layout that must have exactly three children, the third being
 * a TextView holding a message. Creating the controller shows the container with the message
 * hidden.
 */
package com.brirozo

import android.transition.TransitionManager
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class LoadingGifController(private val gifContainer: ConstraintLayout) {
    private val messageView: TextView

    init {
        if (gifContainer.childCount != 3) {
            throw IllegalStateException("Loading GIF Layout not as expected")
        }
        messageView = gifContainer.getChildAt(2) as TextView
        setVisible()
    }

    fun hide() {
        // Animates the switch to GONE instead of making it abrupt.
        TransitionManager.beginDelayedTransition(gifContainer)
        gifContainer.visibility = View.GONE
        messageView.visibility = View.GONE
    }

    /**
     * The container always becomes visible; the argument only decides whether the message shows.
     */
    fun setVisible(visible: Boolean = false) {
        gifContainer.visibility = View.VISIBLE
        messageView.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
    }
}
