/*
 * Forwards straight to HomeScreen and closes itself. It also holds the version string that
 * HomeScreen's loads must carry as a header.
 */
package in.norvotro;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher screen: opens HomeScreen.
 */
public class Splash extends AppCompatActivity {

    /**
     * Sent as "x-app-version" with every load; the same as the manifest's versionName.
     */
    public static final String APP_VERSION = "1.0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, HomeScreen.class));
        // Finishing right after the start keeps Splash off the back stack, so Back from HomeScreen
        // leaves the app instead of returning here.
        finish();
    }
}
