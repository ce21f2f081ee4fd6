package es.dradato.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import h.k_2;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends k_2 {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

}
