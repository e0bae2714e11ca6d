package com.brinedor.weather.widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the main app's stand-in answers with the file named by -Dmainapp.weather, a widget is
 * placed, and what it then shows, drawn from the views that the system keeps, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    @Test
    public void showWidget() {
        Host.installMainApp();
        int widgetId = Host.placeWidget();
        Host.run();
        Host.redraw(widgetId);
        System.out.println("The widget shows:");
        for (String text : Host.shownTexts(widgetId)) {
            System.out.println("  " + text);
        }
    }
}
