/*
 * Looks up resource ids by name at run time instead of through R fields, with each public method
 * fixing the resource type. For example, Res.layout("caution") asks for the layout "caution" in
 * the application's own package.
 */
package com.ralnevan.android.shellappsdk.sample;

/**
 * @Id(id)
 * @String(string)
 * @Layout(layout)
 * @Color(color)
 * @Raw(raw)
 * @Drawable(drawable)
 * @Style(style)
 * @Array(Array)
 */
public class Res {

    public static int id(String res_name) {
        return getResourceIdentifier(res_name, "id");
    }

    public static int string(String string_name) {
        return getResourceIdentifier(string_name, "string");
    }

    public static int layout(String layout_name) {
        return getResourceIdentifier(layout_name, "layout");
    }

    public static int color(String color_name) {
        return getResourceIdentifier(color_name, "color");
    }

    public static int raw(String raw_name) {
        return getResourceIdentifier(raw_name, "raw");
    }

    public static int drawable(String drawable_name) {
        return getResourceIdentifier(drawable_name, "drawable");
    }

    public static int style(String style_name) {
        return getResourceIdentifier(style_name, "style");
    }

    public static int array(String array_name) {
        return getResourceIdentifier(array_name, "array");
    }

    private static int getResourceIdentifier(String res_name, String def_Type) {
        GameApplication app = GameApplication.getInstance();
        // Resources.getIdentifier returns 0 when nothing matches, so a misspelled name yields 0
        // rather than an exception.
        return app.getResources().getIdentifier(res_name, def_Type, app.getPackageName());
    }
}
