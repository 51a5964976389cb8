package app.camera;

import static org.junit.Assert.assertEquals;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private AppServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0, "1.0", "apk".getBytes());
        MyApplication.instance.serverUrl = server.url();
        MyApplication.instance.imeiOptional = true;
        main = Pages.main();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void doczReturnsTheServerAnswer() {
        assertEquals("car/list:page=2", Pages.bridge(main).docz("car", "list", "page=2"));
    }
}
