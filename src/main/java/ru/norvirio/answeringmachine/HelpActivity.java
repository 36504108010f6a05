/*
 * Shows help in a WebView, choosing between two pages by the default locale. Only exactly en_US
 * gets the first page; every other locale, including other English ones, gets the second.
 */
package ru.norvirio.answeringmachine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        WebView webView = findViewById(R.id.webView1);
        if (Locale.getDefault().toString().equals("en_US")) {
            webView.loadUrl("https://sites.google.com/view/answering-machine");
        } else {
            webView.loadUrl("https://sites.google.com/view/answering-machine-ru");
        }
    }
}
