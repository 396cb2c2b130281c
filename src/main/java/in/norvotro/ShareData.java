/*
 * Stores and reads strings in the private "jobs" SharedPreferences. A missing key reads as "", and
 * apply() writes changes in the background.
 */
package in.norvotro;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareData {

    SharedPreferences sharedPreferences;

    public ShareData(Context context) {
        sharedPreferences = context.getSharedPreferences("jobs", Context.MODE_PRIVATE);
    }


    public void SaveVal(String key, String val) {
        sharedPreferences.edit().putString(key, val).apply();
    }

    public String getSharedVal(String key) {
        return sharedPreferences.getString(key, "");
    }
}
