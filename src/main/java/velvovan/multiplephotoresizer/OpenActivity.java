/*
 * Pass-through launcher that starts SelectImageActivity and then finishes itself, forwarding the
 * image URI when it was opened with ACTION_VIEW.
 */
package velvovan.multiplephotoresizer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OpenActivity extends AppCompatActivity {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Intent intent = new Intent(this, SelectImageActivity.class);
      // CLEAR_TOP reuses a SelectImageActivity already in the task rather than stacking another.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // Receive Data if is the case
      Intent receivedIntent = getIntent();
      if (Intent.ACTION_VIEW.equals(receivedIntent.getAction())) {
         Uri imageData = receivedIntent.getData();
         intent.setData(imageData);
         intent.setAction(Intent.ACTION_VIEW);
      }

      startActivity(intent);
      finish();
   }
}
