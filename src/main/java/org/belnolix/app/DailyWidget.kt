/*
 * Every placed widget of this provider gets one RemoteViews with three things: the current entry's
 * phrase or a fallback text, the saved photo when one loads, and a tap target that opens the main
 * activity. The system calls onUpdate with its own ids. refresh looks up all ids itself, so that
 * other code can push a new phrase.
 */
package org.belnolix.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/** Home-screen widget: today's phrase over the saved photo; a tap opens the app. */
class DailyWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context, manager, ids)

    companion object {
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            update(context, manager, manager.getAppWidgetIds(ComponentName(context, DailyWidget::class.java)))
        }

        private fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // With no widget placed, this returns before building views or decoding the photo.
            if (ids.isEmpty()) return
            val views = RemoteViews(context.packageName, R.layout.daily_widget)
            views.setTextViewText(
                R.id.widget_phrase,
                Repository(context).current()?.displayPhrase() ?: "Todavía no hay frases disponibles."
            )
            val photo = Wallpaper.loadPhoto(context)
            if (photo != null) views.setImageViewBitmap(R.id.widget_photo, photo)
            // Without a photo the image view is GONE, so only the text shows.
            views.setViewVisibility(R.id.widget_photo, if (photo != null) View.VISIBLE else View.GONE)
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)
            manager.updateAppWidget(ids, views)
        }
    }
}
