/*
 * Connects a SeekBar to MainActivity's wallpaper preview. Each progress change writes a new
 * position into the shared IntRef. It then asks the activity to redraw the preview, passing the
 * same entry, photo, mode, view and bitmap holder each time.
 */
package org.belnolix.app

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/** Updates the wallpaper preview while the slider moves. */
internal class ShowWallpaperSliderListener(
    private val position: Ref.IntRef,
    private val activity: MainActivity,
    private val entry: DailyEntry,
    private val photo: Bitmap,
    private val shownMode: String,
    private val preview: ImageView,
    private val dialogBitmap: Ref.ObjectRef<Bitmap?>
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
        // Progress is offset by 35, so progress 0 gives position 35 and 30 gives 65. The redraw
        // runs whether or not the user moved the slider.
        position.element = 35 + value
        activity.showWallpaperUpdatePreview(
            entry,
            position,
            photo,
            shownMode,
            preview,
            dialogBitmap
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
