// Starts the app in its host here, Robolectric: the stand-ins of the services and of the device,
// then the launcher activity (with -Dsearchtext=WORD, launched with that "searchtext" extra).
// Prints the texts on screen and writes a screenshot to target/screenshot.png.
// Run: mvn test -Dtest=Start [-Dsearchtext=blue]
package com.dorberix.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorberix.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        MusicServices services = MusicServices.start();
        Background background = Background.install();
        Device.install(RuntimeEnvironment.getApplication(), services);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        if (System.getProperty("searchtext") != null) {
            launch.putExtra("searchtext", System.getProperty("searchtext"));
        }
        // Unlike a launch on a device, setup() runs create, start, resume and visible for the
        // activity in one call on the test thread.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        background.settle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen:");
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        services.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
