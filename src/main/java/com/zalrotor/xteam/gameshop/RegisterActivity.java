/*
 * Checks a user name and password locally, then posts them to the server's register path. The
 * static send and show helpers are shared with PasswordForgotActivity. send posts asynchronously,
 * and its callback uses show to open an alert with either the server's returnTitle and returnMsg
 * or a fixed server-failure text. The activity stays open afterwards, whatever the answer.
 */
package com.zalrotor.xteam.gameshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a new user up on the server; Back returns to the login screen.
 */
public class RegisterActivity extends AppCompatActivity {
    private EditText userEdit, passEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        userEdit = (EditText) findViewById(R.id.user);
        passEdit = (EditText) findViewById(R.id.password);
        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAction();
            }
        });
    }
    private void registerAction() {
        // Holds the last field found invalid. The user check runs after the password check, so
        // with both wrong, both fields show errors but focus goes to the user field.
        View focusView = null;
        // Clearing old errors first means a corrected field loses its error on the next click.
        userEdit.setError(null);
        passEdit.setError(null);
        String user = userEdit.getText().toString();
        String password = passEdit.getText().toString();
        // Checked as the login checks them.
        if (password.length() < 4) {
            passEdit.setError(getString(R.string.error_invalid_password));
            focusView = passEdit;
        }
        if (TextUtils.isEmpty(user)) {
            userEdit.setError(getString(R.string.error_field_required));
            focusView = userEdit;
        }
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            RequestParams params = new RequestParams();
            params.put("username", user);
            params.put("password", password);
            send(this, "utenti/register", params);
        }
    }

    /**
     * Posts params to server_url + path and shows the answer's returnTitle and returnMsg.
     */
    static void send(final Activity activity, String path, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        // No separator is added between server_url and path; the two strings are joined as they
        // are.
        client.post(activity.getResources().getString(R.string.server_url) + path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                try {
                    // A reply missing either key throws JSONException, which is only logged, so
                    // the user sees no dialog.
                    show(activity, responseBody.getString("returnTitle"), responseBody.getString("returnMsg"));
                } catch (JSONException e) {
                    Log.e("JSON PARAMS", e.toString());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable responseThrowable, JSONObject errorResponse) {
                Log.e("ERROR: " + path, String.valueOf(statusCode), responseThrowable);
                show(activity, "Errore", activity.getResources().getString(R.string.error_server_failure));
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable responseThrowable) {
                // A failure with a non-JSON body is routed to the JSON handler with a null body,
                // so both kinds of failure show the same dialog.
                onFailure(statusCode, headers, responseThrowable, (JSONObject) null);
            }
        });
    }
    private static void show(Activity activity, String title, String msg) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; the activity and its fields are left as
                        // they were.
                        dialog.cancel();
                    }
                })
                .show();
    }
}
