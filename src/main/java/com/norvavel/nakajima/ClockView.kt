/*
 * Shows the current time as hours, minutes and seconds, refreshed once a second by a main-thread
 * coroutine that runs under the current Job. Ticking starts as soon as the view is built. toggle
 * stops or restarts it and switches the view between VISIBLE and INVISIBLE. Detaching from the
 * window cancels the loop.
 */
package com.norvavel.nakajima

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

class ClockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    /**
     * "H" is the 0–23 hour with no leading zero, so 9:05:07 in the morning and 13:05:07 after
     * noon.
     */
    private val timeFormat = SimpleDateFormat("H:mm:ss", Locale.US)
    private var job = Job()
    private lateinit var timeView: TextView


    init {
        LayoutInflater.from(context).inflate(R.layout.view_clock, this, true)
        timeView = findViewById(R.id.text)
        start()
    }

    private fun start() {
        // Runs on the main thread because it writes timeView, and updates once a second.
        // Each start gets a new job, which toggle checks and stopTicking cancels.
        job = Job()
        GlobalScope.launch(Dispatchers.Main + job) {
            while (true) {
                timeView.text = timeFormat.format(System.currentTimeMillis())
                delay(1000)
            }
        }
       this.visibility = View.VISIBLE
    }

    private fun stopTicking() {
        job.cancel()
        this.visibility = View.INVISIBLE
    }

    fun toggle() {
        // A fresh Job stays active until stopTicking cancels it, so each toggle alternates between
        // stopping and starting; after detach, toggle would start it again.
        if (job.isActive) {
            stopTicking()
        } else {
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTicking()
    }

}
