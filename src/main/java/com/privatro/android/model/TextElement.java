/*
 * Represents a text box in a design, with font, size, box size, name, transform, colour and text.
 * It is built either from values or from design JSON, and writes itself back as JSON through
 * DesignElement.toJson. Each way of setting the text turns real newlines into the two characters
 * backslash and n.
 */
package com.privatro.android.model;

import java.util.Locale;

import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TextElement implements DesignElement {
  private static final String TAG = TextElement.class.getSimpleName();

  private Color color;
  private FontFace font;
  private double fontSize;
  private double height;
  private String name;
  private Transform transform;
  private String value;
  private double width;

  public TextElement(Color color, FontFace fontFace, double fontSize,
                     double height, String name, Transform transform,
                     String value, double width) {
    this.color = color;
    this.font = fontFace;
    this.fontSize = fontSize;
    this.height = height;
    this.name = name;
    this.transform = transform;
    // A value with a real line break, such as "Hi" newline "there", is stored as Hi\nthere with a
    // literal backslash.
    this.value = value.replace("\n", "\\n");
    this.width = width;
  }

  public TextElement(JSONObject json) {
    try {
      // The JSON colour is not read; every element parsed from JSON gets a default Color. A
      // missing key stops parsing and leaves the later fields unset; no "font" leaves font,
      // transform and value null.
      this.color = new Color();
      this.font = new FontFace(json.getString("font"));
      this.fontSize = json.getDouble("font_size");
      this.height = json.getDouble("height");
      this.name = json.getString("name");
      this.transform = new Transform(json.getJSONObject("transform"));
      this.value = json.getString("value").replace("\n", "\\n");
      this.width = json.getDouble("width");
    } catch (JSONException e) {
      Logger.logException(TAG, e);
    }
  }

  @Override
  public String toJson() {
    // Numbers use %f with Locale.US, so 12 becomes 12.000000, and user_changed is always true.
    // color, font and transform must be non-null, or this throws NullPointerException.
    return String.format(Locale.US, "{\"color\": %s, \"font\": %s, \"font_size\": %f, " +
                    "\"height\": %f, \"name\": \"%s\", \"transform\": %s, \"user_changed\": true, " +
                    "\"value\": \"%s\", \"width\": %f}",
            color.getSchemeJson(), font.toJson(), fontSize, height, StringUtils.escapeJson(name),
            transform.toJson(), StringUtils.escapeJson(value), width);
  }

  public void setValue(String value) {
    this.value = value.replace("\n", "\\n");
  }

  public FontFace getFont() {
    return font;
  }

  public double getFontSize() {
    return fontSize;
  }

  public double getWidth() {
    return width;
  }
}
