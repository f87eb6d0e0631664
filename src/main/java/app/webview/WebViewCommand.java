package app.webview;

/**
 * Runnable holding a string that is either loaded as a URL or run as JavaScript in the view, on
 * whatever thread runs it.
 */
public final class WebViewCommand implements Runnable {
    public WebViewCommand(ScaledWebView view, String script, int mode) {
        this.mode = mode;
        this.view = view;
        this.script = script;
    }

    public final int mode;
    public final ScaledWebView view;
    public final String script;

    // Mode 0 loads script as a URL, any other mode evaluates it as JavaScript.
    public final void run() {
        switch (mode) {
            case 0:
                view.loadUrl(script);
                break;
            default:
                // The null callback discards the script's result.
                view.evaluateJavascript(script, null);
        }
    }
}
