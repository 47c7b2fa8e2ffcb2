package example;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a script of host actions (the system property "script", by default the sample) against the
 * bridge in a Robolectric activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "examples/sample.script");
        ReactHost host = new ReactHost(Robolectric.buildActivity(AppCompatActivity.class).setup().get(),
                System.out);
        for (String line : Files.readAllLines(Paths.get(script))) {
            System.out.println("> " + line);
            host.run(line);
        }
        host.close();
    }
}
