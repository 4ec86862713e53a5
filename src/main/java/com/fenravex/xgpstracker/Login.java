/*
 * Sign-in screen that checks both fields are filled and posts the credentials. On a successful
 * reply with a body, it stores the token and the returned user through TokenManager and closes.
 * The email is trimmed, but the password is sent exactly as typed. A rejected reply shows the
 * wrong-credentials toast and a network failure shows the exception's message; in both cases the
 * screen stays open.
 */
package com.fenravex.xgpstracker;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenravex.xgpstracker.models.AccessToken;
import com.fenravex.xgpstracker.models.LoginRequest;
import com.fenravex.xgpstracker.network.ApiService;
import com.fenravex.xgpstracker.network.RetrofitBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends MyBaseActivity {
    private EditText etEmail, etPassword;
    private TokenManager tokenManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etEmail = findViewById(R.id.email);
        etPassword = findViewById(R.id.password);
        // Uses the same "prefs" file as App, so App.isLoggedIn sees the token saved here.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        findViewById(R.id.btnSignIn).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Only the first empty field gets an error, and no request is made until both fields are
        // filled.
        if (email.isEmpty()) {
            etEmail.setError(getString(R.string.field_required));
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError(getString(R.string.field_required));
            return;
        }
        RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager)
                .login(new LoginRequest(email, password)).enqueue(new Callback<AccessToken>() {
                    @Override
                    public void onResponse(@NonNull Call<AccessToken> call, @NonNull Response<AccessToken> response) {
                        AccessToken token = response.body();
                        if (response.isSuccessful() && token != null) {
                            tokenManager.saveToken(token);
                            // A reply without a user keeps whatever profile was stored before.
                            if (token.getUser() != null) tokenManager.saveUser(token.getUser());
                            finish();
                        } else {
                            Toast.makeText(Login.this, R.string.wrong_credentials, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<AccessToken> call, @NonNull Throwable t) {
                        Toast.makeText(Login.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
