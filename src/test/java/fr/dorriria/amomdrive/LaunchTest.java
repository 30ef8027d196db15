/*
 * Starts the app the way the launcher would. After AwsStandIn.start(), it checks that the
 * Robolectric application is the app's own Application class and resolves the package's launch
 * intent to an activity class. It then builds that activity and expects Tryptique with its next
 * button showing, and saves a picture named start.
 */
package fr.dorriria.amomdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import awsstandin.AwsStandIn;

/** The start (README): opens the manifest's launcher screen through Application and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensTheIntroPage() throws Exception {
        AwsStandIn.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch component is named in the manifest, so the class is looked up by name and
        // must extend Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(Tryptique.class, activity.getClass());
        View next = activity.findViewById(R.id.next);
        assertTrue(next.isShown());
        TestSupport.picture(activity, "start");
    }
}
