/*
 * Runs the BuCard recognition activity against AuthService bound in process and checks how the
 * refused licence code returns to the caller. With returntype "withvalue" it comes back as the
 * activity result; without returntype it goes out by starting a "bucard.receiver" activity. Each
 * test calls serveAuthService before building the activity, because Robolectric only hands a
 * binder to bindService once one is registered for that intent. It also checks the scaled image
 * shown on screen and that both main activities show the app name.
 */
package kernel.BusinessCard.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuCardBeanTest {

    /** The code every check of the licence stand-in answers. */
    private static final int REFUSED = -10015;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Android creates the service and hands its onBind binder to whoever binds it. */
    private void serveAuthService() {
        Intent intent = new Intent(app, AuthService.class);
        // onBind is called directly on the created service, and the binder is registered so the
        // activity's bindService connects to it.
        IBinder binder = Robolectric.buildService(AuthService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private Intent cardIntent(String returntype) throws Exception {
        File card = tmp.newFile();
        // A 1600x1200 JPEG is written with ImageIO; the activity shows it scaled to 400x300, a
        // quarter of each side.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", card);
        Intent intent = new Intent(app, BuCardBean.class).putExtra("lpFileName", card.getPath());
        // A null returntype leaves the extra out, which selects the bucard.receiver path.
        return returntype == null ? intent : intent.putExtra("returntype", returntype);
    }

    @Test
    public void refusedLicenceIsReturnedWithValue() throws Exception {
        serveAuthService();
        Intent intent = cardIntent("withvalue");
        BuCardBean activity = Robolectric.buildActivity(BuCardBean.class, intent).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgview)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
        assertTrue(activity.isFinishing());
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getBundleExtra("GetRecogResult");
        assertEquals(REFUSED, result.getInt("ReturnAuthority"));
        // The result echoes the image path it was given.
        assertEquals(intent.getStringExtra("lpFileName"), result.getString("ReturnLPFileName"));
        // AuthService was unbound and RecogService never bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Reusing the intent with a path to a file that does not exist still returns the refusal
        // code and finishes.
        intent.putExtra("lpFileName", new File(tmp.getRoot(), "missing.jpg").getPath());
        activity = Robolectric.buildActivity(BuCardBean.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(REFUSED, shadowOf(activity).getResultIntent().getBundleExtra("GetRecogResult").getInt("ReturnAuthority"));
    }

    @Test
    public void withoutReturnTypeResultStartsReceiver() throws Exception {
        serveAuthService();
        BuCardBean activity = Robolectric.buildActivity(BuCardBean.class, cardIntent(null)).setup().get();
        // Without returntype the result bundle goes out in a started activity with action
        // bucard.receiver, which is then read back here.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("bucard.receiver", sent.getAction());
        assertEquals(REFUSED, sent.getBundleExtra("GetRecogResult").getInt("ReturnAuthority"));
        assertTrue(activity.isFinishing());

        // No app handles bucard.receiver: a toast says so and the activity stays.
        shadowOf(app).checkActivities(true);
        activity = Robolectric.buildActivity(BuCardBean.class, cardIntent(null)).setup().get();
        assertEquals("没有找到应用程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Recognition hands its result back from a thread of its own.
        final BuCardBean recognised = activity;
        Thread recognition = new Thread(() -> recognised.ReturnResultToActivity(new ResultMessage()));
        recognition.start();
        recognition.join();
        // The toast from the background call shows only once the main looper runs, bringing the
        // count from one to two.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void mainActivitiesShowMainLayout() {
        for (Class<? extends Activity> type : Arrays.asList(KernelBuCardMainActivity.class,
                WintoneBuCardMainActivity.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // The first child of the content view is the TextView that should hold app_name.
            TextView text = (TextView) ((android.view.ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
            assertEquals(app.getString(R.string.app_name), text.getText().toString());
        }
    }
}
