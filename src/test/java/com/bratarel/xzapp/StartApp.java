package com.bratarel.xzapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: Robolectric launches the manifest's launcher activity and this prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.launch(true);
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + "; the WebView loaded " + shadowOf(AppTestSupport.webView(activity)).getLastLoadedUrl());
    }
}
