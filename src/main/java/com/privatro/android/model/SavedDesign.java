/*
 * Parses a saved design from JSON and answers queries on it: the front page's SVG, a
 * name-to-image-path map, and a name-to-element table of text and image elements. The constructor
 * stores the raw pages and elements arrays, and each query walks them again on every call. Entries
 * a query cannot read are logged and skipped.
 */
package com.privatro.android.model;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import com.privatro.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedDesign {
  private static final String TAG = SavedDesign.class.getSimpleName();

  private String id;
  private String productId;
  private String documentImageUrl;
  private String previewUrl;
  private JSONObject colorScheme;
  /**
   * Starts as an empty array, so the element queries still run when the constructor stops early.
   */
  private JSONArray elements = new JSONArray();
  private JSONArray pages;

  /**
   * Fields are read in order, and the first missing key stops the rest, e.g. no color_scheme
   * leaves previewUrl and pages null and elements empty. previewUrl is read from inside
   * color_scheme, not from the top level.
   */
  public SavedDesign(JSONObject json) {
    try {
      this.id = json.getString("id");
      this.productId = json.getString("product_id");
      this.documentImageUrl = json.getString("document_image_url");
      this.colorScheme = json.getJSONObject("color_scheme");
      this.previewUrl = colorScheme.getString("preview_url");
      this.elements = json.getJSONArray("elements");
      this.pages = json.getJSONArray("pages");
    } catch (JSONException e) {
      Logger.logException(TAG, e);
    }
  }

  public String getId() {
    return id;
  }

  public String getProductId() {
    return productId;
  }

  public String getDocumentImageUrl() {
    return documentImageUrl;
  }

  public String getPreviewUrl() {
    return previewUrl;
  }

  public JSONObject getColorScheme() {
    return colorScheme;
  }

  /**
   * Searches pages in order and, within each page, layouts in order, returning the svg of the
   * first layout named "front_layout". Returns null when pages were not parsed or nothing matches.
   */
  public String getFrontSvg() {
    if (pages == null) {
      Logger.log(TAG, "Null SVG pages");
      return null;
    }

    for (int i = 0; i < pages.length(); i++) {
      try {
        JSONObject page = pages.getJSONObject(i);
        JSONArray layouts = page.getJSONArray("layouts");
        for (int n = 0; n < layouts.length(); n++) {
          JSONObject layout = layouts.getJSONObject(n);
          // A layout without "name", or a match without "svg", throws and aborts the rest of that
          // page's layouts; the search then resumes on the next page.
          Object name = layout.get("name");

          if (name.equals("front_layout")) {
            return layout.getString("svg");
          }
        }
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    }

    return null;
  }

  public HashMap<String, String> getImageElements() {
    HashMap<String, String> elementHash = new HashMap<>();
    // Unparsed elements give an empty map. A malformed element is logged and skipped, and a later
    // element with the same name replaces an earlier one.
    for (int i = 0; i < elements.length(); i++) {
      try {
        JSONObject jsonElement = elements.getJSONObject(i);
        String name = jsonElement.getString("name");
        String type = jsonElement.getString("_type");
        if (type.equals("ImageElement")) {
          String imagePath = jsonElement.getString("image_path");
          if (imagePath != null && !imagePath.isEmpty()) {
            elementHash.put(name, imagePath);
          } else {
            Logger.log(TAG, "Bad image path");
          }
        }
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    }

    return elementHash;
  }

  /**
   * Keeps only "TextElement" and "ImageElement" types and skips the rest. Keys are element names,
   * so a later duplicate replaces an earlier one. A TextElement whose JSON lacks a field is still
   * added, with that field left unset.
   */
  public Dictionary<String, DesignElement> getElements() {
    Dictionary<String, DesignElement> output = new Hashtable<>();

    for (int i = 0; i < elements.length(); i++) {
      try {
        JSONObject jsonElement = elements.getJSONObject(i);
        String name = jsonElement.getString("name");
        String type = jsonElement.getString("_type");
        if (type.equals("TextElement")) {
          DesignElement element = new TextElement(jsonElement);
          output.put(name, element);
        } else if (type.equals("ImageElement")) {
          DesignElement element = new ImageElement(jsonElement);
          output.put(name, element);
        }
      } catch (JSONException e) {
        Logger.logException(TAG, e);
      }
    }

    return output;
  }
}
