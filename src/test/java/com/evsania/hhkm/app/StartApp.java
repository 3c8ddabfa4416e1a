package com.evsania.hhkm.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (surefire runs it only when named): starts the
 * web-service stub, opens the app under Robolectric, its host here, prints the texts that the
 * screen shows and writes a PNG of it to target/. With -Dlogin=user/password it then logs in, ticks
 * all work floors and shows the room board; with -Droom=NNNN also that room's details.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {
    private int mScreen;

    @Test
    public void start() throws IOException {
        MainActivity activity = startApp();
        show(activity, null);
        String credentials = System.getProperty("login", "");
        if (credentials.contains("/")) {
            login(activity, credentials.split("/")[0], credentials.split("/")[1]);
            Dialog floors = latestDialog();
            show(activity, floors);
            floors.findViewById(R.id.chk_select_all).performClick();
            chooseFloors(floors, R.id.btn_submit);
            show(activity, null);
            String roomNo = System.getProperty("room", "");
            if (!roomNo.isEmpty()) {
                Intent intent = new Intent(activity, RoomDetailsActivity.class).putExtra("roomNo", roomNo);
                show(Robolectric.buildActivity(RoomDetailsActivity.class, intent).setup().get(), null);
            }
        }
    }

    /** Prints the texts of the activity's screen, or of the dialog over it, and writes a PNG of it. */
    private void show(Activity activity, Dialog dialog) throws IOException {
        settle();
        View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        mScreen++;
        System.out.println("---- screen " + mScreen + ": " + activity.getClass().getSimpleName()
                + (dialog != null ? " with a dialog" : ""));
        if (shadowOf(activity).getLastRequestedPermission() != null && mScreen == 1) {
            System.out.println("(asks for: " + String.join(", ",
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions) + ")");
        }
        if (activity instanceof MainActivity && dialog == null) {
            System.out.println("(drawer header:)");
            printTexts(((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0), true);
            System.out.println("(screen:)");
        }
        printTexts(root, false);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + mScreen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png.getPath() + ")");
    }

    private static void printTexts(View view, boolean closedDrawer) {
        if (!view.isShown() && !closedDrawer) {
            return;
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() instanceof String) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            String hint = textView.getHint() == null ? "" : textView.getHint().toString();
            if (!text.trim().isEmpty() || !hint.isEmpty()) {
                System.out.println(text.trim().isEmpty() ? "(" + hint + ")" : text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), closedDrawer);
            }
        }
    }
}
