package net.garrafen.qube;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens. Every screen is an AppCompatActivity, so the support
 * fragment manager and the AppCompat widgets work the same everywhere.
 */
public class BaseActivity extends AppCompatActivity {
}
