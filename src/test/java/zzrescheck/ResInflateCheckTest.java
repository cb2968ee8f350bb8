package zzrescheck;

// TEMPORARY scratch check by the resources helper; deleted after use.
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.widget.Toolbar;
import com.media.callrecorder.auto.R;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResInflateCheckTest {
    @Test
    public void inflateAll() throws Exception {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        new java.io.File("/tmp/shots").mkdirs();
        for (Field f : R.layout.class.getFields()) {
            if (!new java.io.File("/work/main/src/main/res/layout/" + f.getName() + ".xml").exists()) continue;
            int id = f.getInt(null);
            FrameLayout parent = new FrameLayout(ctx);
            View v = LayoutInflater.from(ctx).inflate(id, parent, false);
            if (f.getName().equals("fragment_main")) {
                Toolbar t = v.findViewById(R.id.toolbar);
                t.setTitle("Call Recorder");
                t.inflateMenu(R.menu.menu_main);
            }
            if (f.getName().startsWith("fragment_") && v.findViewById(R.id.toolbar) != null && !f.getName().equals("fragment_main")) {
                Toolbar t = v.findViewById(R.id.toolbar);
                t.setTitle(f.getName());
                t.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            }
            if (f.getName().equals("item_call_ads")) v.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
            fill(v);
            demo(v);
            int w = 720, h = 1280;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    f.getName().startsWith("fragment_") || f.getName().equals("activity_main")
                            ? View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getMeasuredWidth()), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFAFAFA);
            v.draw(new android.graphics.Canvas(b));
            try (FileOutputStream out = new FileOutputStream("/tmp/shots/" + f.getName() + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("OK " + f.getName() + " " + v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
        }
    }

    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        com.dallavan.callrecorder.MainActivity a = org.robolectric.Robolectric.buildActivity(com.dallavan.callrecorder.MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (a.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof com.dallavan.callrecorder.fragment.MainFragment) break;
            Thread.sleep(100);
        }
        System.out.println("FRAG " + a.getSupportFragmentManager().findFragmentById(R.id.main_layout));
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) d.dismiss();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        shot(a.getWindow().getDecorView(), "main_activity");
        ((androidx.drawerlayout.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        shot(a.getWindow().getDecorView(), "main_drawer");
    }

    private void shot(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void demo(View v) {
        int c = 0xFF9C27B0;
        View x;
        if ((x = v.findViewById(R.id.ic_profile)) != null) ((android.widget.ImageView) x).setColorFilter(c);
        if ((x = v.findViewById(R.id.ic_call_type)) != null) ((android.widget.ImageView) x).setImageResource(
                v.findViewById(R.id.ll_header) != null ? R.drawable.ic_call_made_white_24dp : R.drawable.ic_call_received_black_24dp);
        if ((x = v.findViewById(R.id.ll_header)) != null) x.setBackgroundColor(c);
        if ((x = v.findViewById(R.id.btn_fav)) != null) ((android.widget.ImageView) x).setImageResource(R.drawable.ic_favorite_black_24dp);
        if ((x = v.findViewById(R.id.ic_fav)) != null) ((android.widget.ImageView) x).setImageResource(R.drawable.ic_favorite_border_black_24dp);
        for (int id : new int[] {R.id.ic_fav, R.id.ic_edit, R.id.ic_cut, R.id.ic_share, R.id.ic_history, R.id.ic_contact, R.id.ic_detail, R.id.ic_delete}) {
            if ((x = v.findViewById(id)) != null) ((android.widget.ImageView) x).setColorFilter(c);
        }
        if ((x = v.findViewById(R.id.text_note)) != null) x.setVisibility(View.VISIBLE);
        if ((x = v.findViewById(R.id.text_no_record)) != null) x.setVisibility(View.VISIBLE);
    }

    private void fill(View v) {
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) fill(g.getChildAt(i));
        }
        if (v instanceof android.widget.TextView && !(v instanceof android.widget.Button) && ((android.widget.TextView) v).getText().length() == 0
                && v.getId() != View.NO_ID && !(v instanceof android.widget.EditText)) {
            ((android.widget.TextView) v).setText(v.getResources().getResourceEntryName(v.getId()));
        }
    }
}
