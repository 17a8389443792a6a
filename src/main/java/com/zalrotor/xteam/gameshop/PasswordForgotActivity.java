/*
 * Posts a typed user name to the server's forgotPassword path and shows the server's reply in a
 * dialog. The only local check is that the name is not empty. The request and the dialog go
 * through RegisterActivity.send, so an unknown name is reported by the server's answer.
 */
package com.zalrotor.xteam.gameshop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

/**
 * Asks the server to send the user a password reminder.
 */
public class PasswordForgotActivity extends AppCompatActivity {
    private EditText userEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forgot);
        userEdit = (EditText) findViewById(R.id.user);
        Button sendButton = (Button) findViewById(R.id.forgot_password_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = userEdit.getText().toString();
                if (TextUtils.isEmpty(user)) {
                    userEdit.setError(getString(R.string.error_field_required));
                    userEdit.requestFocus();
                } else {
                    RequestParams params = new RequestParams();
                    params.put("username", user);
                    // Each click posts a new request; nothing disables the button while one is
                    // pending.
                    RegisterActivity.send(PasswordForgotActivity.this, "utenti/forgotPassword", params);
                }
            }
        });
    }
}
