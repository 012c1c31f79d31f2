/*
 * Starts Audio44554 with the launcher's MAIN/LAUNCHER intent after Host.install() has prepared the
 * services and statics, and runs the service work the start triggers. It then measures and lays
 * out the window at the display size so that the views have positions and the list has rows. It
 * prints the action bar title, the status line, and one line per row, flattening each row's text
 * with text(). Finally it draws the decor view into a bitmap and saves it as a PNG.
 */
package seven.turkish.music.sh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher would, with Robolectric as the device (Host does the
 * system's part), prints what the screen shows and writes a screenshot to target/screen.png.
 * Not a test: surefire leaves it out unless asked for by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Host.install();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("seven.turkish.music.sh", Audio44554.class.getName());
        Audio44554 activity = Robolectric.buildActivity(Audio44554.class, intent).setup().visible().get();
        // Delivers the services the activity started during its lifecycle calls, so the status
        // line and list reflect their results.
        Host.run();

        View decor = activity.getWindow().getDecorView();
        // The configured w360dp-h640dp at xhdpi (density 2) gives 720 by 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring at exactly the display size and laying out from the origin gives the
        // RecyclerView its child rows, so only the rows that fit on screen are counted.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        System.out.println("Title : " + activity.getSupportActionBar().getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Walks the laid-out children only, not every adapter entry, so rows below the screen are
        // not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + " : " + text(list.getChildAt(i)));
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory. If target does not exist,
        // FileOutputStream throws and the test fails.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Flattens a view to text. A TextView gives its text, and a ViewGroup joins its children's
     * non-empty texts depth-first with " | ". Any other view gives an empty string, so a row with
     * texts "A", "" and "B" prints "A | B".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
