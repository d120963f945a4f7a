package com.talbeVel.start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H5Scratch {
    AppDriver d = new AppDriver();
    @After public void stop() { d.stop(); }
    @Test public void run() throws Exception {
        d.start();
        d.setQuiet(true);
        d.run(Files.readAllLines(Paths.get("/tmp/h5/signup.txt")));
        d.setQuiet(false);
        d.step("type enter_verify_code " + d.servers.web.lastCode("+447700900123"));
        d.run(Files.readAllLines(Paths.get("/tmp/h5/more.txt")));
    }
}
