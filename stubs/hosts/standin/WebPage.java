package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of the app's web view under Robolectric (which renders no page): keeps
 * every URL and javascript: call that the app loads, in order.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {

    public static final List<String> loaded = new ArrayList<String>();

    @Implementation
    protected void loadUrl(String url) {
        synchronized (loaded) {
            loaded.add(url);
        }
        super.loadUrl(url);
    }
}
