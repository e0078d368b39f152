package com.brarofen.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the device: starts the app in Robolectric, which creates RecordApplication and the
 * launcher activity from the manifest, with the log server stand-in taking the uploads, and
 * writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    LogServerStub server = LogServerStub.start(80);
    try {
      // The device's external storage: 1 GB free.
      ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
      Context app = RuntimeEnvironment.getApplication();
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Class<? extends Activity> launcher =
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow()
          .getDecorView();
      for (int i = 0; i < 100 && server.events().isEmpty(); i++) {
        Thread.sleep(100);
      }
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
          Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screen written to target/screen.png; the log server got "
          + server.events().size() + " event(s)");
    } finally {
      server.stop();
    }
  }
}
