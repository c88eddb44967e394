/*
 * Each engine keeps the latest surface and its size, and draws the current entry whenever the
 * surface changes. When it becomes visible, it rebuilds the key from the repository and redraws
 * only if that key differs from the one saved by the last successful draw. That way a new day or a
 * new choice shows up without redrawing on every glance. Drawing reads the background mode and
 * position, and in photo mode the saved photo, then posts the rendered bitmap.
 */
package org.belnolix.app

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/** Live wallpaper: draws today's picture, as Wallpaper.render makes it, on the wallpaper surface. */
class DailyLiveWallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = DailyEngine()

    inner class DailyEngine : Engine() {
        private var holder: SurfaceHolder? = null
        private var width = 0
        private var height = 0
        private var drawnKey: String? = null

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            this.holder = holder
            this.width = width
            this.height = height
            draw()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (!visible) return
            // A new day or a new choice changes the key.
            val repo = Repository(this@DailyLiveWallpaper)
            val entry = repo.current() ?: return
            if (Wallpaper.key(repo, entry) != drawnKey) draw()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            this.holder = null
        }

        private fun draw() {
            // Nothing is drawn before the first onSurfaceChanged, after onSurfaceDestroyed has
            // cleared the holder, or while either dimension is zero.
            val holder = holder ?: return
            if (width <= 0 || height <= 0) return
            val context = this@DailyLiveWallpaper
            val repo = Repository(context)
            val entry = repo.current() ?: return
            val canvas = holder.lockCanvas() ?: return
            try {
                val mode = Wallpaper.mode(repo)
                val photo = if (mode == "photo") Wallpaper.loadPhoto(context) else null
                val image = Wallpaper.render(context, entry, repo.prefs.getInt("position", 55), photo, mode, width, height)
                canvas.drawBitmap(image, 0f, 0f, null)
                image.recycle()
                photo?.recycle()
                // The key is stored only after drawBitmap returns, so a render that throws keeps
                // the old key and the next visibility change tries again; the finally block still
                // posts the canvas.
                drawnKey = Wallpaper.key(repo, entry)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }
}
