/*
 * Forwards straight to LoginActivity in the es.dradato.activity package and finishes itself, so it
 * stays off the back stack.
 */
package es.dradato.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, es.dradato.activity.LoginActivity.class));
        finish();
    }

}
