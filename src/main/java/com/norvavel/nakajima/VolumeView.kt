/*
 * Provides a vertical slider for the music stream volume, ranging from 0 to the stream maximum.
 * The slider stays hidden until its position has been read from the audio service. Each progress
 * change is saved through ChromaKeyPrefs and applied to the stream at once.
 */
package com.norvavel.nakajima

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import com.norvavel.nakajima.util.ChromaKeyPrefs
import com.norvavel.nakajima.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VolumeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val seekBar: SeekBar
    private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    init {
        LayoutInflater.from(context).inflate(R.layout.view_voice, this, true)
        orientation = LinearLayout.VERTICAL
        seekBar = findViewById<AppCompatSeekBar>(R.id.seek).apply {
            visibility = View.INVISIBLE
        }
        // Set before syncing so a current volume up to maxVolume is not clamped by the default
        // maximum.
        seekBar.max = maxVolume
        syncSeekBar()
        // The sync coroutine is dispatched to the main thread and runs after init returns, so this
        // listener fires for that programmatic update too (fromUser false). It then saves and
        // re-applies the volume that was just read.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                Logger.debug("@onProgressChanged : $progress / $maxVolume user= $fromUser")
                // Every change, from the user or from code, is saved and applied; flag 0 shows no
                // system volume panel.
                ChromaKeyPrefs.saveVolume(context, progress)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}

            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    /**
     * Shows the seek bar set to the current music volume; when that reads 0,
     * waits a moment and reads it again.
     */
    private fun syncSeekBar() {
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        GlobalScope.launch(Dispatchers.Main) {
            // A reading of 0 is checked again after 750 ms, and that second reading is used as is,
            // even if it is still 0.
            if (currentVolume != 0) {
                seekBar.progress = currentVolume
            }
            else {
                delay(750)
                seekBar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            seekBar.visibility = View.VISIBLE
        }
    }

    /**
     * Only logs when focus is gained; it does not sync the slider again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Logger.debug("@@@ hasWindowFocus $hasFocus")
        }
    }

}
