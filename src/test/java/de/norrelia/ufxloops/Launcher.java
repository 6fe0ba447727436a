package de.norrelia.ufxloops;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import de.norrelia.ufxloops.server.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): the community server replacement on 127.0.0.1, then MainActivity
 * under Robolectric with its start-up threads finished. Prints the main screen's buttons and writes
 * a screenshot to target/main-screen.png. Run alone: mvn -q test -Dtest=Launcher (its name keeps it
 * out of the normal test run; real pixels need their own sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Started first, before the app. The finally block stops it together with the app.
        CommunityServer server = TestSupport.startServer();
        try {
            System.out.println("community server: " + server.baseUrl());
            MainActivity activity = TestSupport.startApp();
            System.out.println("main screen:");
            for (Button button : new Button[] {activity.communityButton, activity.projectsButton, activity.libraryButton,
                    activity.instrumentsButton, activity.recordingsButton}) {
                System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
            }

            View decor = activity.getWindow().getDecorView();
            // The decor must be laid out by now, because a zero width or height makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels come only from the NATIVE graphics mode set on the class.
            decor.draw(new Canvas(bitmap));
            // The buildDirectory property picks the folder when it is set; otherwise the folder is
            // target.
            File png = new File(System.getProperty("buildDirectory", "target"), "main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored for it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            // Runs even when a print or the screenshot above fails, so the server and the app are
            // always stopped.
            TestSupport.stopApp(server);
        }
    }
}
