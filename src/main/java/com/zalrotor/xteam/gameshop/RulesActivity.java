/*
 * Shows the rules page in a WebView under a toolbar titled "Regolamento", loading a fixed web
 * address with JavaScript turned on.
 */
package com.zalrotor.xteam.gameshop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

public class RulesActivity extends AppCompatActivity {

    private WebView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Regolamento");
        setSupportActionBar(toolbar);

        view = (WebView) this.findViewById(R.id.rules_web);
        view.getSettings().setJavaScriptEnabled(true);
        String reg= "http://www.rules-site.example/regolamento";
        view.loadUrl(reg);
    }
}
