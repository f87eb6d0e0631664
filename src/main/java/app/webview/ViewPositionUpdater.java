/*
 * Runnable that reads x, y, width and height from a JSON string and applies them as the view's
 * margins and size, scaled by the given scale.
 */
package app.webview;

import org.json.JSONException;
import org.json.JSONObject;

import layout.OverlayLayoutParams;

public final class ViewPositionUpdater implements Runnable {
    public ViewPositionUpdater(ScaledWebView view, String json, double scale) {
        this.view = view;
        this.json = json;
        this.scale = scale;
    }

    public final ScaledWebView view;
    public final String json;
    public final double scale;

    public final void run() {

        int x;
        int y;
        int width;
        int height;

        try {
            JSONObject position = new JSONObject(json);
            // Each value is read as a JSON string and then parsed as an int.
            x = Integer.parseInt(position.getString("x"));
            y = Integer.parseInt(position.getString("y"));
            width = Integer.parseInt(position.getString("width"));
            height = Integer.parseInt(position.getString("height"));
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the layout is left unchanged.
            return;
        }

        // The view's layout params must be OverlayLayoutParams, or this cast throws.
        OverlayLayoutParams params = (OverlayLayoutParams) view.getLayoutParams();

        // Values are percentages of the scale.
        // Example: x 25 with scale 400 gives leftMargin 25 * 400 / 100 = 100, and the int cast
        // drops any fraction.
        params.leftMargin = (int) (x * scale / 100);
        params.topMargin = (int) (y * scale / 100);
        params.width = (int) (width * scale / 100);
        params.height = (int) (height * scale / 100);
        view.setLayoutParams(params);
    }
}
