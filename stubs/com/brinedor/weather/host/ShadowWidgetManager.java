package com.brinedor.weather.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host part missing from Robolectric 4.18.1: its AppWidgetManager shadow ignores
 * updateAppWidget(ComponentName, RemoteViews) and partiallyUpdateAppWidget. As in the system, a
 * full update replaces the views kept for a widget and a partial one is merged into them; both are
 * applied to the widget's view. reconstructWidgetViewAsIfPhoneWasRotated draws the kept views anew.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int appWidgetId : appWidgetIds) {
            Object widget = widgets.get(appWidgetId);
            RemoteViews kept = ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (kept == null) {
                ReflectionHelpers.setField(widget, "lastRemoteViews", views);
            } else {
                kept.mergeRemoteViews(views);
            }
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }
}
