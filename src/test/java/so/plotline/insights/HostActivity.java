package so.plotline.insights;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Test-only host activity with a Material theme; not declared in any manifest. */
public class HostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so AppCompat and Material views find the theme's attributes.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }
}
