/*
 * The whole screen is built in code: the phrase, a status block, a refresh button, one radio
 * button per background option, photo picking, a preview dialog and two images. The chosen
 * background stays in selectedMode until a dialog button applies it. The preview can set the lock
 * screen, send a live wallpaper choice to the system picker, or export a file to the phone's own
 * wallpaper chooser. User actions run through attempt, which shows the returned message or the
 * caught exception's message and then redraws the status.
 */
package org.belnolix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Main screen: the phrase of the day, its status, and the choice of background with its preview. */
class MainActivity : Activity() {
    private lateinit var repo: Repository
    private lateinit var phraseView: TextView
    private lateinit var statusView: TextView
    private lateinit var messageView: TextView
    private lateinit var choices: RadioGroup
    /**
     * Each pair is (mode, label). Radio button ids are index + 1, so the checked-change listener
     * maps an id back with options[id - 1]; for example, the first preset has id 1.
     */
    private val options = Wallpaper.presets + listOf("photo" to "Mi foto", Wallpaper.ROTATE to "Rotación diaria")
    /**
     * onCreate overwrites this from the repository, and rotation takes precedence over the stored
     * mode.
     */
    private var selectedMode = "dawn"
    /**
     * True only after a picked photo was saved as the pending file; previews and applies then use
     * that file instead of the saved photo.
     */
    private var photoPicked = false
    /**
     * These are the wallpaper ids read just before the live wallpaper picker opens;
     * onActivityResult hands them to recordPickerResult.
     */
    private var previousLockId = -1
    private var previousHomeId = -1
    /**
     * Any finished refresh clears the in-progress message, and every emission redraws the status.
     */
    private val refreshObserver = Observer<List<WorkInfo>> { works ->
        if (works.any { it.state.isFinished }) messageView.text = ""
        showState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = Repository(this)
        selectedMode = if (Wallpaper.isRotating(repo)) Wallpaper.ROTATE else Wallpaper.mode(repo)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        column.addView(ImageView(this).apply { setImageResource(R.drawable.logo_focolares) })
        phraseView = text(22f).also(column::addView)
        statusView = text(14f).also(column::addView)
        messageView = text(14f).also(column::addView)
        column.addView(button("Actualizar ahora") {
            SyncWorker.refresh(this)
            messageView.text = "Actualizando…"
        })
        column.addView(text(18f).apply { text = "Fondo" })
        choices = RadioGroup(this)
        options.forEachIndexed { index, (mode, name) ->
            choices.addView(RadioButton(this).apply {
                // Ids start at 1 because a RadioGroup reports -1 when nothing is checked.
                id = index + 1
                text = name
                isChecked = mode == selectedMode
            })
        }
        choices.setOnCheckedChangeListener { _, id ->
            selectedMode = options[id - 1].first
            // Choosing rotation opens its selection dialog at once; other modes wait for a preview
            // button.
            if (selectedMode == Wallpaper.ROTATE) chooseRotation()
        }
        column.addView(choices)
        column.addView(button("Elegir foto") {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO)
        })
        column.addView(button("Vista previa") { showPreview() })
        if (DeviceHelp.isXiaomi()) column.addView(button("Permitir inicio automático") {
            if (!DeviceHelp.openAutostart(this)) {
                messageView.text = "No se pudo abrir el inicio automático ni los ajustes de la app."
            }
        })
        column.addView(text(14f).apply { text = "Donaciones con Yape" })
        column.addView(ImageView(this).apply { setImageResource(R.drawable.yape_qr) })
        setContentView(ScrollView(this).apply { addView(column) })
        // observeForever is not tied to the lifecycle, so onDestroy has to remove this observer or
        // it keeps a reference to the destroyed activity.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("refresh-now").observeForever(refreshObserver)
    }

    override fun onResume() {
        super.onResume()
        showState()
    }

    override fun onDestroy() {
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("refresh-now").removeObserver(refreshObserver)
        super.onDestroy()
    }

    private fun text(size: Float) = TextView(this).apply {
        textSize = size
        setPadding(0, 12, 0, 12)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun showState() {
        val prefs = repo.prefs
        phraseView.text = repo.current()?.displayPhrase() ?: "Todavía no hay una frase guardada."
        statusView.text = listOfNotNull(
            "Última sincronización: " + (prefs.getString("last_sync", null)?.let(::formatted) ?: "todavía no"),
            prefs.getString("sync_error", null),
            prefs.getString("wallpaper_error", null),
            "Última actualización nocturna: " + (DeviceHelp.lastNightlyUpdate(this) ?: "todavía no"),
            if (LiveWallpaperState.isSelected(this)) "Fondo animado activo." else "Fondo animado no seleccionado."
        ).joinToString("\n")
    }

    /**
     * Formats an ISO instant as local time with the day, the Spanish month name and a 24-hour
     * clock; text that does not parse is shown unchanged.
     */
    private fun formatted(instant: String) = runCatching {
        Instant.parse(instant).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d 'de' MMMM, HH:mm", Locale("es")))
    }.getOrDefault(instant)

    /** Runs one of the user's actions and shows its message, or the message of its failure. */
    private fun attempt(action: () -> String?) {
        try {
            // A null result leaves the current message in place.
            action()?.let { messageView.text = it }
        } catch (e: Exception) {
            messageView.text = e.message ?: "No se pudo completar la acción."
        }
        // The status is redrawn whether the action returned or threw.
        showState()
    }

    private fun chooseRotation() {
        // Rotation itself cannot be a member of the rotation.
        val backgrounds = options.filter { it.first != Wallpaper.ROTATE }
        val stored = Wallpaper.rotation(repo)
        // The dialog starts with the stored backgrounds checked and edits this array in place as
        // boxes change.
        val checked = BooleanArray(backgrounds.size) { backgrounds[it].first in stored }
        AlertDialog.Builder(this)
            .setTitle("Fondos de la rotación")
            .setMultiChoiceItems(backgrounds.map { it.second }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton("Guardar") { _, _ ->
                attempt {
                    val modes = backgrounds.filterIndexed { index, _ -> checked[index] }.map { it.first }
                    // The comma-joined modes are stored before the check; when fewer than two
                    // modes are read back, only a warning is shown.
                    repo.prefs.edit().putString("rotation_modes", modes.joinToString(",")).apply()
                    if (Wallpaper.rotation(repo).size < 2) "Elige al menos dos fondos para la rotación." else null
                }
            }
            .show()
    }

    private fun showPreview() {
        // With no entry there is nothing to render, so the message goes through attempt and no
        // dialog opens.
        val entry = repo.current() ?: return attempt { "Todavía no hay frases disponibles." }
        val mode = selectedMode
        // The pending photo counts only in photo mode, so a picked photo never appears under
        // another background.
        val usePendingPhoto = mode == "photo" && photoPicked
        val file = if (usePendingPhoto) Wallpaper.pendingPhotoFile(this) else Wallpaper.photoFile(this)
        // render draws the photo only in photo mode; elsewhere this parameter is a blank pixel.
        val photo = (if (mode == "photo") Wallpaper.loadPhoto(this, file) else null)
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // The preview draws the resolved mode, while the buttons below pass the unresolved mode
        // on.
        val shownMode = Wallpaper.resolve(repo, mode)
        // The stored position is clamped to 35..70, the slider's range. The Ref holders let the
        // slider listener and the buttons share the last value the slider set.
        val position = Ref.IntRef().apply { element = repo.prefs.getInt("position", 55).coerceIn(35, 70) }
        // This holds the bitmap now on screen, so each redraw can recycle the previous one and
        // dismissal can recycle the last.
        val dialogBitmap = Ref.ObjectRef<Bitmap?>()
        // The preview is three fifths of the screen width in a 9:16 portrait shape; on a
        // 1080-pixel-wide screen that is 648 by 1152.
        val width = resources.displayMetrics.widthPixels * 3 / 5
        val preview = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(width, width * 16 / 9) }
        val slider = SeekBar(this).apply {
            // Progress 0..35 maps to positions 35..70, so a stored 55 starts the slider at 20.
            max = 35
            progress = position.element - 35
        }
        slider.setOnSeekBarChangeListener(
            ShowWallpaperSliderListener(position, this, entry, photo, shownMode, preview, dialogBitmap)
        )
        showWallpaperUpdatePreview(entry, position, photo, shownMode, preview, dialogBitmap)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(preview)
            addView(slider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(this)
            .setTitle("Vista previa")
            .setView(content)
            .setPositiveButton("Pantalla de bloqueo") { _, _ ->
                attempt {
                    // The position is saved only here, so moving the slider and then cancelling
                    // leaves the stored value unchanged.
                    repo.prefs.edit().putInt("position", position.element).apply()
                    Wallpaper.apply(this, entry, usePendingPhoto, mode)
                    "Listo: la pantalla de bloqueo tiene el nuevo fondo."
                }
            }
            .setNeutralButton("Fondo animado") { _, _ ->
                attempt {
                    Wallpaper.saveLiveChoice(this, usePendingPhoto, mode, position.element)
                    val manager = WallpaperManager.getInstance(this)
                    previousLockId = manager.getWallpaperId(WallpaperManager.FLAG_LOCK)
                    previousHomeId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
                    startActivityForResult(
                        Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            ComponentName(this, DailyLiveWallpaper::class.java)
                        ),
                        PICK_LIVE
                    )
                    null
                }
            }
            .setNegativeButton("Ajustes del teléfono") { _, _ ->
                attempt {
                    // The prepared file goes to the system's chooser, with read permission granted
                    // for its uri.
                    val uri = Wallpaper.prepareForSystem(this, entry, usePendingPhoto, mode, position.element)
                    startActivity(
                        Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri, "image/jpeg")
                            .putExtra("mimeType", "image/jpeg")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                    null
                }
            }
            .setOnDismissListener {
                // The dialog owns the preview bitmap and the photo or blank pixel. Both are
                // recycled once it closes, after the ImageView is cleared so that it no longer
                // draws a recycled bitmap.
                preview.setImageDrawable(null)
                dialogBitmap.element?.recycle()
                photo.recycle()
            }
            .show()
    }

    fun showWallpaperUpdatePreview(
        entry: DailyEntry,
        position: Ref.IntRef,
        photo: Bitmap,
        shownMode: String,
        preview: ImageView,
        dialogBitmap: Ref.ObjectRef<Bitmap?>
    ) {
        val params = preview.layoutParams
        // Renders at the ImageView's layout-parameter size, so it works before the dialog has been
        // laid out.
        val bitmap = Wallpaper.render(this, entry, position.element, photo, shownMode, params.width, params.height)
        preview.setImageBitmap(bitmap)
        // The old bitmap is recycled only after the new one is set on the view.
        dialogBitmap.element?.recycle()
        dialogBitmap.element = bitmap
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs for any resultCode, so a cancelled picker also has its outcome recorded.
        if (requestCode == PICK_LIVE) attempt {
            if (LiveWallpaperState.recordPickerResult(this, previousLockId, previousHomeId)) "Fondo animado activado."
            else "El fondo animado no quedó en la pantalla de bloqueo."
        }
        val uri = data?.data
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && uri != null) {
            // Reset first, so a failed save does not leave an earlier pending photo marked usable.
            photoPicked = false
            attempt {
                Wallpaper.savePendingPhoto(this, uri)
                photoPicked = true
                // Checking the photo radio button sets selectedMode through the listener before
                // the preview opens.
                choices.check(options.indexOfFirst { it.first == "photo" } + 1)
                null
            }
            // The preview opens only when the save succeeded.
            if (photoPicked) showPreview()
        }
    }

    companion object {
        private const val PICK_PHOTO = 1
        private const val PICK_LIVE = 2
    }
}
