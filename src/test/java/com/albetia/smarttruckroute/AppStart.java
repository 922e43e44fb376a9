/*
 * Starts the app as a device launcher would and follows the activities it starts until one starts
 * nothing more. It then prints the visible texts of that last screen and draws it into
 * target/start.png at 480 by 800. Before launching, it starts a ReplacementServer, registers both
 * add-on providers, makes the billing service resolvable, binds the app's own service and sets the
 * SAX parser factory property. The server is stopped in a finally block whatever the outcome.
 */
package com.albetia.smarttruckroute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.addon.RegionProvider;
import app.addon.WearBridgeProvider;
import app.server.ReplacementServer;
import app.ui.AndroidSaxParserFactory;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/** The start command (README): the app as a device starts it, with the stand-ins from stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer();
        System.setProperty("app.server", server.start());
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        Robolectric.setupContentProvider(WearBridgeProvider.class, WearBridgeProvider.AUTHORITY);
        installStoreBilling();
        // as on a device: the app's own GPS service answers its bind, the XML parser is namespace-aware
        SmartRouteService service = Robolectric.setupService(SmartRouteService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SmartRouteService.class), service.onBind(null));
        // Selects the SAX factory JVM-wide by class name; SAXParserFactory.newInstance consults
        // this system property first.
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Resolves the launcher activity from the manifest instead of naming it, then puts its
            // class into the intent so the loop can load it.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity top = null;
            // Only the first activity each screen starts is followed; the loop ends when the
            // screen just built started nothing, leaving top as the screen on show.
            while (intent != null) {   // each screen the app starts comes to the top, as on a device
                // Loads the class named in the intent and builds it through setup, so its
                // lifecycle up to resume runs before the looper idles.
                top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(top).getNextStartedActivity();
            }
            View screen = top.getWindow().getDecorView();
            System.out.println("Screen: " + top.getClass().getSimpleName());
            printTexts(screen);
            // The decor view is measured and laid out at exactly 480x800 before drawing, since
            // otherwise it has no size; the class's native graphics mode renders real pixels.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            screen.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            // Quality 100 does not matter for PNG, which is lossless; the target directory is
            // created just above if absent.
            try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /** The app store's billing service, as a phone has it installed (the billing stand-in answers for it). */
    static void installStoreBilling() throws Exception {
        // Registers the billing service component and an intent filter on its BIND action, so an
        // intent for that action resolves to it.
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    /**
     * Walks the view tree depth first, printing each visible TextView with text, indented by two
     * spaces; a group that is not visible is skipped along with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
