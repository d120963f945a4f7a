package com.talbeVel.start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

/**
 * The start: `mvn -q test -Dtest=StartApp -Dsteps=FILE` opens the app and runs the steps in FILE, printing each
 * screen. With no steps it opens the app, answers the permission dialog with Allow if one is open, waits 4 s and
 * checks that a new user sees the splash and then the tour's first page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void start() throws Exception {
        app.start();
        app.print("> (the app opens)");
        String steps = System.getProperty("steps", "");
        if (!steps.isEmpty() && !steps.startsWith("${")) { // ${steps}: the pom's placeholder when no -Dsteps
            app.run(Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8));
            return;
        }
        assertEquals("SplashScreen", app.current().getClass().getSimpleName());
        if (app.permissionDialogOpen()) app.step("tap \"Allow\"");
        app.step("wait 4");
        assertEquals("TourActivity", app.current().getClass().getSimpleName());
    }
}
