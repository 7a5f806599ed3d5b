package com.privatro.android.util;

import android.content.Context;
import android.graphics.Paint;

import com.privatro.android.FontCache;
import com.privatro.android.model.Color;
import com.privatro.android.model.FontFace;
import com.privatro.android.model.TextElement;
import com.privatro.android.model.Transform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The session rule, JSON escaping and text wrapping that login, orders and the editor rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loggedInWhileTokenStoredAndExpiryInMillisAhead() {
        assertFalse(SessionManager.isLoggedIn(context));
        long now = System.currentTimeMillis();
        PreferenceStore.setString("api_token", "abc", context);
        PreferenceStore.setLong("api_token_expires_at_epoch", now + 60000, context);
        PreferenceStore.setString("user_id", "1", context);
        assertTrue(SessionManager.isLoggedIn(context));
        PreferenceStore.setLong("api_token_expires_at_epoch", now - 60000, context);
        assertFalse(SessionManager.isLoggedIn(context));
        // An expiry in seconds lies long in the past when read as milliseconds.
        PreferenceStore.setLong("api_token_expires_at_epoch", now / 1000 + 86400, context);
        assertFalse(SessionManager.isLoggedIn(context));

        PreferenceStore.setLong("api_token_expires_at_epoch", now + 60000, context);
        SessionManager.logout(context);
        assertFalse(SessionManager.isLoggedIn(context));
        assertEquals(null, PreferenceStore.getString("api_token", context));
        assertEquals(null, PreferenceStore.getString("user_id", context));
        assertEquals(0, PreferenceStore.getLong("api_token_expires_at_epoch", context));
    }

    @Test
    public void escapeJsonGivesStringsThatParseBack() throws Exception {
        assertEquals("", StringUtils.escapeJson(null));
        for (String s : new String[] {"say \"hi\"", "C:\\dir\\", "tab\there\r\u0001end", "a\\\\b"}) {
            assertEquals(s, new JSONObject("{\"v\": \"" + StringUtils.escapeJson(s) + "\"}").getString("v"));
        }
    }

    @Test
    public void textElementJsonKeepsNewlinesQuotesAndBackslashes() throws Exception {
        String text = "Dear \"Ann\",\nback\\\nslash";
        TextElement element = new TextElement(new Color(), new FontFace("Arimo"), 40, 150, "text_1",
                new Transform(1, 0, 0, 1, 40, 500), text, 420);
        JSONObject json = new JSONObject(element.toJson());
        assertEquals(text, json.getString("value"));
        // A saved design read back (SavedDesign) writes the same value again.
        json.put("font", "Arimo");
        assertEquals(text, new JSONObject(new TextElement(json).toJson()).getString("value"));
    }

    @Test
    public void wrapTextBreaksGreedilyAtTheFontsWidth() {
        FontFace font = new FontFace("Arimo");
        Paint paint = new Paint();
        paint.setTypeface(FontCache.loadFont(font.getFontPath(), context));
        paint.setTextSize(40);
        String text = "Happy birthday to the best friend anyone could ask for\nLove, Sam and Supercalifragilistic";
        String wrapped = StringUtils.wrapText(context, text, font, 40, 300);
        String[] lines = wrapped.split("\n");
        assertTrue(lines.length > 4);
        assertEquals(text.replace("\n", " "), wrapped.replace("\n", " "));
        assertTrue(wrapped.contains("\nLove,"));
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], paint.measureText(lines[i]) <= 300 || !lines[i].contains(" "));
            if (i + 1 < lines.length && !lines[i + 1].startsWith("Love,")) {
                assertTrue(lines[i], paint.measureText(lines[i] + " " + lines[i + 1].split(" ")[0]) > 300);
            }
        }
        assertEquals("Supercalifragilistic", lines[lines.length - 1]);
    }

    @Test
    public void fitsInHeightCountsLinesFontSizeApart() {
        FontFace font = new FontFace("Arimo");
        // The birthday template's text area: 150 high, Arimo at 40.
        assertTrue(StringUtils.fitsInHeight(context, "one", font, 40, 150));
        assertTrue(StringUtils.fitsInHeight(context, "one\ntwo\nthree", font, 40, 150));
        assertFalse(StringUtils.fitsInHeight(context, "one\ntwo\nthree\nfour", font, 40, 150));
        assertFalse(StringUtils.fitsInHeight(context, "one", font, 40, 30));
    }
}
