package games.crowbot.client;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

public class CrowBotActivity extends ComponentActivity {
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(BuildConfig.INSTALLATION_ORIGIN + "/");
    }
}
