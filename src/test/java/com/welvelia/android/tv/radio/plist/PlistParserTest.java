/*
 * Writes plist XML to a temporary file and parses it with PlistParser feeding a PlistHandler, then
 * checks both the parser's boolean result and the JSONObject the handler's listener receives.
 */
package com.welvelia.android.tv.radio.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlistParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject loaded;

    /**
     * Each call writes a fresh file in the JUnit temporary folder as UTF-8 bytes, keeps whatever
     * the listener receives in loaded, and returns the parser's result unchanged.
     */
    private boolean parse(String xml) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes("UTF-8"));
        }
        PlistHandler handler = new PlistHandler(new PlistListener() {
            @Override
            public void onPlistLoaded(JSONObject plist) {
                loaded = plist;
            }
        });
        return new PlistParser(handler, "UTF-8").parse(file);
    }

    @Test
    public void radioListBecomesJson() throws Exception {
        // The input has a DOCTYPE with an external system id, and its array holds dicts with
        // different keys; parsing must still succeed and keep the quotes inside a string.
        assertTrue(parse("<?xml version=\"1.0\"?><!DOCTYPE plist SYSTEM \"http://example.invalid/plist.dtd\">"
                + "<plist><dict><key>radios</key><array>"
                + "<dict><key>name</key><string>Radio \"One\"</string><key>url</key><string>http://r1/stream</string></dict>"
                + "<dict><key>name</key><string>Two</string></dict>"
                + "</array></dict></plist>"));
        // There are two entries even though the second has no url.
        assertEquals(2, loaded.getJSONArray("radios").length());
        assertEquals("Radio \"One\"", loaded.getJSONArray("radios").getJSONObject(0).getString("name"));
        assertEquals("http://r1/stream", loaded.getJSONArray("radios").getJSONObject(0).getString("url"));
    }

    @Test
    public void badXmlIsRefused() throws Exception {
        // An unclosed document makes parse return false; loaded is not checked.
        assertFalse(parse("<plist><dict><key>a</key>"));
    }
}
