/*
 * Builds and installs a lock-screen image: a preset drawable or the user's photo, scaled to cover,
 * dimmed, with the day's phrase, a cross, a divider and a brand line drawn over it. The background
 * comes from shared preferences: "rotate" picks one of the saved rotation modes by epoch day,
 * otherwise a preset id or "photo" is used directly. A newly picked photo is decoded, downscaled
 * and written to a pending file first. It replaces the committed photo, and "photo_revision" is
 * bumped, only after apply, saveLiveChoice or prepareForSystem has finished its own work. key
 * joins every input that changes the image, so a stored key shows whether the installed wallpaper
 * is stale.
 */
package org.belnolix.app

import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlin.math.max

object Wallpaper {
    /**
     * A choice value, not a background itself; resolve and mode turn it into a concrete preset id.
     */
    const val ROTATE = "rotate"
    /**
     * Each id here has a matching drawable in drawBackground; an id added here without one would
     * render as the solid fill only.
     */
    val presets = listOf(
        "dawn" to "Cruz al atardecer",
        "glass" to "Luz de vidriera",
        "olive" to "Capilla en calma",
        "mary" to "Virgen María",
        "rosary" to "Rosario y oración",
        "chapi" to "Virgen de Chapi",
        "chapi_devocion" to "Virgen de Chapi · devoción",
        "sky_glass" to "Vitral del cielo",
        "blue_mantle" to "Manto azul",
        "family_glass" to "Sagrada Familia",
        "visitation" to "La Visitación",
        "pink_cross" to "Al pie de la cruz",
        "stone_mary" to "Virgen en piedra"
    )
    /**
     * These presets get a heavier dim in drawBackground, alpha 140 instead of 75.
     */
    private val brightPresets = setOf("family_glass", "visitation")

    /**
     * The committed photo used for rendering; pendingPhotoFile holds a freshly picked photo until
     * an apply or save commits it by copying over this file.
     */
    fun photoFile(context: Context) = File(context.filesDir, "lock-photo.jpg")
    fun pendingPhotoFile(context: Context) = File(context.filesDir, "lock-photo-pending.jpg")

    /**
     * A null mode simply yields false. "photo" counts as a background even when no photo file
     * exists; callers check for the file separately.
     */
    private fun isBackground(mode: String?) = mode == "photo" || presets.any { it.first == mode }

    /**
     * Valid user choices are the backgrounds plus ROTATE, which is not itself drawable.
     */
    private fun isChoice(mode: String) = mode == ROTATE || isBackground(mode)

    /**
     * An empty preference splits into a single empty string, which the filter drops. "photo" is
     * dropped when no committed photo exists. Duplicates are kept, so a repeated mode comes up on
     * more days.
     */
    fun rotation(repo: Repository): List<String> =
        (repo.prefs.getString("rotation_modes", "") ?: "").split(",").filter {
            isBackground(it) && (it != "photo" || photoFile(repo.context).exists())
        }

    // One background per day, cycling through the modes in order.
    fun pickForToday(modes: List<String>): String {
        // The list must be non-empty, or floorMod divides by zero. floorMod keeps the index
        // non-negative. Example: epoch day 19000 with three modes gives 19000 mod 3 = 1, so
        // modes[1].
        val day = LocalDate.now().toEpochDay()
        return modes[Math.floorMod(day, modes.size.toLong()).toInt()]
    }

    /**
     * A rotation of fewer than two modes is not treated as rotating, even when "rotate" is
     * selected.
     */
    fun isRotating(repo: Repository): Boolean =
        repo.prefs.getString("background_mode", null) == ROTATE && rotation(repo).size >= 2

    // Turns the rotation choice into today's background; falls back to "dawn"
    // when fewer than two backgrounds are in the rotation.
    fun resolve(repo: Repository, choice: String): String =
        if (choice == ROTATE) rotation(repo).takeIf { it.size >= 2 }?.let(::pickForToday) ?: "dawn"
        else choice

    /**
     * Checks run in priority order. "rotate" with fewer than two valid modes is not a background,
     * so it falls through to the photo check and then to "dawn". The legacy "plain" value maps to
     * "olive".
     */
    fun mode(repo: Repository): String {
        val selected = repo.prefs.getString("background_mode", null)
        return when {
            isRotating(repo) -> pickForToday(rotation(repo))
            // The !! cannot fail, because isBackground(null) is false.
            isBackground(selected) -> selected!!
            selected == "plain" -> "olive"
            photoFile(repo.context).exists() -> "photo"
            else -> "dawn"
        }
    }

    /**
     * Includes the resolved mode, so the key changes when the rotation reaches a new day. The
     * position default of 55 matches the one apply passes to render.
     */
    fun key(repo: Repository, entry: DailyEntry): String =
        "v6|${entry.day}|${entry.phrase}|${repo.prefs.getInt("position", 55)}|${mode(repo)}|${repo.prefs.getLong("photo_revision", 0)}"

    /**
     * Real metrics include the system bars. The minimums of 360 by 640 keep rendering sizes sane
     * if the reported metrics are tiny.
     */
    private fun displaySize(context: Context): Pair<Int, Int> {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels.coerceAtLeast(360) to metrics.heightPixels.coerceAtLeast(640)
    }

    /**
     * Both branches cap the longest side at about 2500 px. The result is written as JPEG quality
     * 90 to the pending file only; nothing is committed here.
     */
    fun savePendingPhoto(context: Context, uri: Uri) {
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val longest = max(info.size.width, info.size.height)
                // Exact downscale keeping aspect ratio. Example: 4000x3000 has longest side 4000,
                // so the target is 2500x1875.
                if (longest > 2500) {
                    decoder.setTargetSize(
                        (info.size.width * 2500f / longest).toInt().coerceAtLeast(1),
                        (info.size.height * 2500f / longest).toInt().coerceAtLeast(1)
                    )
                }
                // Requests a software-allocated bitmap rather than a hardware one.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // Before P, orientation is read from EXIF and applied by hand; ImageDecoder applies it
            // while decoding. Each decode consumes its stream, so the URI is opened three times:
            // bounds, pixels, EXIF.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            (context.contentResolver.openInputStream(uri) ?: error("No se pudo abrir la foto.")).use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // A non-image leaves the bounds at zero or negative, so it is rejected before the full
            // decode.
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "El archivo no es una foto válida." }
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                // Power-of-two sampling, so the result can land below 2500. Example: 6000 px gives
                // 6000/1 and 6000/2 = 3000, both over 2500; 6000/4 = 1500 stops the loop at 4.
                while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 2500) inSampleSize *= 2
            }
            val decoded = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: error("No se pudo leer la foto.")
            // If the stream cannot be opened, the photo is treated as upright. Flipped and
            // transposed orientations also map to 0 degrees below.
            val orientation = context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees == 0f) decoded
            else {
                // The original is recycled only after the rotated copy exists.
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply {
                    postRotate(degrees)
                }, true).also { decoded.recycle() }
            }
        }
        val file = pendingPhotoFile(context)
        // A failed or false compress deletes the partial pending file, so a broken JPEG is never
        // committed. The decoded bitmap is recycled in every case.
        try {
            FileOutputStream(file).use { output ->
                require(source.compress(Bitmap.CompressFormat.JPEG, 90, output))
            }
        } catch (error: Exception) {
            file.delete()
            throw error
        } finally {
            source.recycle()
        }
    }

    /**
     * Returns null for a missing or undecodable file. Sampling keeps the longest side near twice
     * the screen height. Example: a 2400 px screen allows up to 4800, so a 2500 px photo decodes
     * at full size.
     */
    fun loadPhoto(context: Context, file: File = photoFile(context)): Bitmap? {
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val (_, screenHeight) = displaySize(context)
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > screenHeight * 2) inSampleSize *= 2
        }
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    /**
     * The navy fill always runs first, so "photo", "plain" and unknown modes end with a solid
     * color. Render then draws the photo over it.
     */
    private fun drawBackground(context: Context, canvas: Canvas, width: Int, height: Int, mode: String) {
        val resource = when (mode) {
            "dawn" -> R.drawable.fondo_cruz
            "mary" -> R.drawable.fondo_virgen
            "chapi" -> R.drawable.fondo_chapi_virgen
            "rosary" -> R.drawable.fondo_rosario
            "chapi_devocion" -> R.drawable.fondo_chapi_devocion
            "glass" -> R.drawable.fondo_vidriera
            "sky_glass" -> R.drawable.fondo_vitral_cielo
            "blue_mantle" -> R.drawable.fondo_vitral_manto
            "family_glass" -> R.drawable.fondo_vitral_familia
            "visitation" -> R.drawable.fondo_vitral_visitacion
            "pink_cross" -> R.drawable.fondo_vitral_cruz
            "stone_mary" -> R.drawable.fondo_virgen_piedra
            "olive" -> R.drawable.fondo_capilla
            else -> null
        }

        canvas.drawColor(Color.rgb(16, 42, 66))
        if (resource == null) return
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(context.resources, resource, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Samples relative to twice the larger canvas side, so the later scale-up is modest.
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > max(width, height) * 2) inSampleSize *= 2
        }
        val source = BitmapFactory.decodeResource(context.resources, resource, options) ?: return
        try {
            // Cover scaling takes the larger ratio and centers the result, cropping the overflow.
            // Example: a 1080x2400 canvas and a 2000x2000 source give ratios 0.54 and 1.2; 1.2
            // yields 2400x2400 placed with its left edge at -660.
            val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
            val scaledWidth = source.width * scale
            val scaledHeight = source.height * scale
            canvas.drawBitmap(
                source, null,
                RectF(
                    (width - scaledWidth) / 2f,
                    (height - scaledHeight) / 2f,
                    (width + scaledWidth) / 2f,
                    (height + scaledHeight) / 2f
                ),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
        } finally {
            source.recycle()
        }
        // The overall dim and the gradient band from 32% to 83% of the height, darkest midway, sit
        // behind the text area. The early returns above skip both.
        canvas.drawColor(Color.argb(if (mode in brightPresets) 140 else 75, 0, 0, 0))
        canvas.drawRect(0f, height * .32f, width.toFloat(), height * .83f, Paint().apply {
            shader = LinearGradient(
                0f, height * .32f, 0f, height * .83f,
                intArrayOf(Color.TRANSPARENT, Color.argb(105, 0, 0, 0), Color.TRANSPARENT),
                null, Shader.TileMode.CLAMP
            )
        })
    }

    /**
     * The preview sizes override the display size. The default "plain" mode draws only the solid
     * fill. The caller keeps ownership of photo; it is not recycled here.
     */
    fun render(
        context: Context,
        entry: DailyEntry,
        position: Int,
        photo: Bitmap? = null,
        mode: String = "plain",
        previewWidth: Int? = null,
        previewHeight: Int? = null
    ): Bitmap {
        val (fallbackWidth, fallbackHeight) = displaySize(context)
        val width = previewWidth ?: fallbackWidth
        val height = previewHeight ?: fallbackHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawBackground(context, canvas, width, height, mode)
        // In photo mode drawBackground left only the fill. The photo is cover-scaled over it and
        // then dimmed with alpha 100.
        if (mode == "photo" && photo != null) {
            val scale = max(width.toFloat() / photo.width, height.toFloat() / photo.height)
            val scaledWidth = photo.width * scale
            val scaledHeight = photo.height * scale
            canvas.drawBitmap(
                photo, null,
                RectF(
                    (width - scaledWidth) / 2f,
                    (height - scaledHeight) / 2f,
                    (width + scaledWidth) / 2f,
                    (height + scaledHeight) / 2f
                ),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            canvas.drawColor(Color.argb(100, 0, 0, 0))
        }

        val margin = width * 0.11f
        val maxTextWidth = (width - margin * 2).toInt()
        val phrasePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = width * 0.078f
            typeface = Typeface.create("serif", Typeface.BOLD)
            letterSpacing = 0.015f
            setShadowLayer(width * 0.011f, 0f, width * 0.004f, Color.BLACK)
        }
        val displayText = entry.displayPhrase()
        var layout = buildLayout(displayText, phrasePaint, maxTextWidth, width)
        // Shrinks the text 8% per pass until the block fits in 30% of the height or the size
        // reaches 3.5% of the width. Example: at width 1080 it starts at about 84 px with a floor
        // of about 38 px.
        while (layout.height > height * .30f && phrasePaint.textSize > width * .035f) {
            phrasePaint.textSize *= .92f
            layout = buildLayout(displayText, phrasePaint, maxTextWidth, width)
        }

        // Position is a percentage of the height, clamped to 35..70, marking the text block's
        // center. Example: height 2400 and position 55 give center 1320; a 600 px layout gets top
        // 1020, inside the allowed range of 600 to 1368.
        val desiredCenter = height * position.coerceIn(35, 70) / 100f
        val top = (desiredCenter - layout.height / 2f).coerceIn(
            height * .25f,
            height * .82f - layout.height
        )

        val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(236, 209, 160)
            textSize = width * .052f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("serif", Typeface.NORMAL)
            setShadowLayer(width * .006f, 0f, width * .002f, Color.BLACK)
        }
        // The y value is the cross's baseline, 6.2% of the width above the text's top.
        canvas.drawText("✝", width / 2f, top - width * .062f, crossPaint)

        canvas.save()
        canvas.translate(margin, top)
        layout.draw(canvas)
        canvas.restore()

        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(226, 199, 152)
            strokeWidth = max(1f, width * .002f)
        }
        // The short divider spans 46% to 54% of the width, 5.2% of the width below the text.
        val dividerY = top + layout.height + width * .052f
        canvas.drawLine(width * .46f, dividerY, width * .54f, dividerY, dividerPaint)

        val brandPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(246, 233, 210)
            textSize = width * .032f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("serif", Typeface.NORMAL)
            letterSpacing = .21f
            setShadowLayer(width * .006f, 0f, width * .002f, Color.BLACK)
        }
        // The brand baseline sits 5.5% of the width below the divider.
        canvas.drawText("BELNOLIX", width / 2f, dividerY + width * .055f, brandPaint)
        return bitmap
    }

    /**
     * Centered lines, with extra spacing of 1.2% of the screen width. Disabling font padding keeps
     * the layout height close to the visible lines, which the fit loop and the positioning rely
     * on.
     */
    private fun buildLayout(text: String, paint: TextPaint, maxWidth: Int, screenWidth: Int) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, maxWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(screenWidth * .012f, 1f)
            .setIncludePad(false)
            .build()

    /**
     * Everything is validated and rendered before the wallpaper is set. The pending photo and the
     * preferences change only after Android confirms the lock wallpaper, so a failure leaves the
     * saved state as it was.
     */
    fun apply(context: Context, entry: DailyEntry, usePendingPhoto: Boolean = false, chosenMode: String? = null) {
        val repo = Repository(context)
        val manager = WallpaperManager.getInstance(context)
        check(manager.isWallpaperSupported && manager.isSetWallpaperAllowed) {
            "Este teléfono no permite cambiar el fondo desde la app."
        }
        require(chosenMode == null || isChoice(chosenMode)) { "Fondo no válido." }
        val rendered = resolve(repo, chosenMode ?: mode(repo))
        require(isBackground(rendered)) { "Fondo no válido." }
        // A pending photo is accepted only with an explicit "photo" choice.
        require(!usePendingPhoto || chosenMode == "photo") { "La foto no corresponde al fondo elegido." }
        val sourcePhoto = if (usePendingPhoto) pendingPhotoFile(context) else photoFile(context)
        require(!usePendingPhoto || sourcePhoto.exists()) { "La foto elegida ya no está disponible." }
        val photo = if (rendered == "photo") loadPhoto(context, sourcePhoto) else null
        require(rendered != "photo" || photo != null) { "No se pudo leer la foto elegida." }
        val image = render(context, entry, repo.prefs.getInt("position", 55), photo, rendered)
        try {
            // Targets the lock screen only, with backup disallowed; a non-positive id is treated
            // as rejection.
            val wallpaperId = manager.setBitmap(image, null, false, WallpaperManager.FLAG_LOCK)
            check(wallpaperId > 0) {
                "Android no aceptó el fondo. Prueba usar los ajustes del teléfono."
            }
            // Reads the lock wallpaper id back to confirm the new image is actually installed.
            check(manager.getWallpaperId(WallpaperManager.FLAG_LOCK) == wallpaperId) {
                "El teléfono no confirmó el fondo de bloqueo. Revisa Temas o usa los ajustes del teléfono."
            }
            if (usePendingPhoto) {
                sourcePhoto.copyTo(photoFile(context), overwrite = true)
                repo.prefs.edit().putLong("photo_revision", System.currentTimeMillis()).apply()
            }
            repo.prefs.edit().apply {
                if (chosenMode != null) putString("background_mode", chosenMode)
                // Clears the live-wallpaper markers kept in preferences.
                putInt("live_lock_wallpaper_id", -1)
                remove("live_wallpaper_selected")
                apply()
            }
            // SharedPreferences apply updates memory immediately, so key sees the background_mode
            // written just above. The stored key lets later comparisons detect a stale wallpaper.
            repo.prefs.edit().putString("wallpaper_key", key(repo, entry)).remove("wallpaper_error").apply()
        } finally {
            // Recycled even on failure; neither bitmap is used after this method.
            image.recycle()
            photo?.recycle()
        }
    }

    /**
     * Stores a choice without rendering. A photo is only test-decoded, then freed at once.
     * "photo_revision" is always bumped, so the key changes.
     */
    fun saveLiveChoice(context: Context, usePendingPhoto: Boolean, selectedMode: String, position: Int) {
        require(isChoice(selectedMode)) { "Fondo no válido." }
        val repo = Repository(context)
        if (selectedMode == "photo") {
            val source = if (usePendingPhoto) pendingPhotoFile(context) else photoFile(context)
            // recycle returns a non-null Unit, so the elvis throws only when loading gave null.
            loadPhoto(context, source)?.recycle()
                ?: throw IllegalArgumentException("No se pudo leer la foto elegida.")
            if (usePendingPhoto) source.copyTo(photoFile(context), overwrite = true)
        }
        repo.prefs.edit()
            .putString("background_mode", selectedMode)
            .putInt("position", position)
            .putLong("photo_revision", System.currentTimeMillis())
            .apply()
    }

    // Saves the rendered image to the gallery (or a shared cache file before
    // Android 10) and returns a URI the system wallpaper picker can open.
    fun prepareForSystem(
        context: Context,
        entry: DailyEntry,
        usePendingPhoto: Boolean,
        selectedMode: String,
        position: Int
    ): Uri {
        // A rotation choice is resolved here, falling back to "dawn" when it holds fewer than two
        // modes; the raw choice is what gets saved.
        require(isChoice(selectedMode)) { "Fondo no válido." }
        val rendered = resolve(Repository(context), selectedMode)
        val sourcePhoto = if (usePendingPhoto) pendingPhotoFile(context) else photoFile(context)
        val photo = if (rendered == "photo") loadPhoto(context, sourcePhoto) else null
        require(rendered != "photo" || photo != null) { "No se pudo leer la foto elegida." }
        val image = render(context, entry, position, photo, rendered)
        try {
            val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Android 10 the image goes to one fixed cache file, overwritten on each
                // call. It is shared through the FileProvider authority built from the package
                // name.
                val directory = File(context.cacheDir, "wallpaper").apply { mkdirs() }
                val file = File(directory, "belnolix-dia.jpg")
                FileOutputStream(file).use { require(image.compress(Bitmap.CompressFormat.JPEG, 92, it)) }
                FileProvider.getUriForFile(context, "${context.packageName}.wallpapers", file)
            } else {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    // The millisecond suffix keeps repeated saves for the same day from clashing.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "Belnolix-${entry.day}-${System.currentTimeMillis()}.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Belnolix")
                    // IS_PENDING stays 1 while writing and is set to 0 once the bytes are in.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("No se pudo guardar la imagen en la Galería.")
                try {
                    resolver.openOutputStream(uri)?.use {
                        require(image.compress(Bitmap.CompressFormat.JPEG, 92, it))
                    } ?: error("No se pudo escribir la imagen en la Galería.")
                    resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
                } catch (error: Exception) {
                    // Removes the half-written gallery entry before rethrowing.
                    resolver.delete(uri, null, null)
                    throw error
                }
                uri
            }
            // The pending photo is committed only after the image has been saved.
            if (usePendingPhoto) {
                sourcePhoto.copyTo(photoFile(context), overwrite = true)
                Repository(context).prefs.edit().putLong("photo_revision", System.currentTimeMillis()).apply()
            }
            // Unlike saveLiveChoice, "photo_revision" is bumped here only when a pending photo was
            // committed.
            Repository(context).prefs.edit()
                .putString("background_mode", selectedMode)
                .putInt("position", position)
                .apply()
            return uri
        } finally {
            image.recycle()
            photo?.recycle()
        }
    }
}
