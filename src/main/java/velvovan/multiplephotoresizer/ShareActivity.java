package velvovan.multiplephotoresizer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry point for share intents; forwards the shared images to SelectImageActivity and closes
 * itself.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, SelectImageActivity.class);
        // CLEAR_TOP reuses an existing SelectImageActivity on the task stack instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent incomingIntent = getIntent();
        String action = incomingIntent.getAction();
        String type = incomingIntent.getType();
        // Unmatched actions or types still start SelectImageActivity, just with no clip data or
        // action.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                intent.setClipData(incomingIntent.getClipData());
                intent.setAction(Intent.ACTION_SEND);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // The multi-share case also accepts the wildcard type.
            if (type.startsWith("image/") || type.startsWith("*/*")) {
                intent.setClipData(incomingIntent.getClipData());
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            }
        }
        startActivity(intent);
        finish();
    }
}
