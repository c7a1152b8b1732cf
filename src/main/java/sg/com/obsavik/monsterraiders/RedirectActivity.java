/*
 * Handles a launch intent by passing the path and query of any view URL to native code. It then
 * starts MainActivity and finishes itself. Using SINGLE_TOP with CLEAR_TOP reuses an existing
 * MainActivity and clears any activities above it, instead of stacking a new one.
 */
package sg.com.obsavik.monsterraiders;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import sg.com.obsavik.util.HLLog;
import sg.com.obsavik.util.NativeMain;

public class RedirectActivity extends Activity {
    static {
        // Loaded here too because SetURLSchemeIfExists can call NativeMain before MainActivity has
        // ever been loaded.
        System.loadLibrary("native-lib");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HLLog.d("RedirectActivity.onCreate");
        super.onCreate(savedInstanceState);

        SetURLSchemeIfExists();

        /* Start the real main activity */
        Intent cMainActivity = null;
        try {
            cMainActivity = new Intent(this, Class.forName("sg.com.obsavik.monsterraiders.MainActivity"));
            cMainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (cMainActivity.resolveActivity(getPackageManager()) != null) {
                startActivity(cMainActivity);
            }
        } catch (ClassNotFoundException e) {
            HLLog.e("MainActivity class not found");
        }

        // Finishes whether or not MainActivity could be started.
        finish();
    }

    public void SetURLSchemeIfExists(){
        try {
            Intent cIntent = getIntent();
            if (Intent.ACTION_VIEW.equals(cIntent.getAction())) {
                Uri cData = cIntent.getData();
                HLLog.e("URL scheme:" + cData.getHost() + "|" + cData.getPath() + "|" + cData.getQuery());

                // Segments are read from index 1 because the leading slash makes index 0 empty; a
                // path of /shop/buy gives host "shop" and action "buy". A path with fewer than two
                // segments throws, and the catch below logs the error and skips the call.
                final String[] result = cData.getPath().split("/");
                final String host = result[1];
                final String action = result[2];
                final String query = cData.getQuery();

                MainActivity cMain = MainActivity.GetActivity();
                // Without a running MainActivity, the parameters go straight to native code on
                // this thread. Otherwise they are posted to MainActivity's UI thread.
                if(cMain == null){
                    NativeMain.SetSchemaParameters(host, action, query);
                }else{
                    cMain.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeMain.SetSchemaParameters(host, action, query);
                        }
                    });
                }
            }else{
                HLLog.e("no URL scheme:" + cIntent.getAction());
            }
        }catch (Exception e) {
            HLLog.e("SetURLSchemeIfExists err:" + e.getLocalizedMessage());
        }
    }
}
