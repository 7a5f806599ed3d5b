/*
 * Builds nav categories from a response with two parts. "nav_index" maps each category name to an
 * array of integer positions, and "search_index" is an array of template objects that those
 * positions point into. Each category becomes a NavCategory holding its resolved template objects,
 * in the order keys() yields them.
 */
package com.privatro.android.net.parse;

import com.privatro.android.model.NavCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;

public class NavCategoryParser implements Parser {

    private static final String TAG = NavCategoryParser.class.getSimpleName();

    public List<NavCategory> parse(String response) {
        List<NavCategory> categories = new ArrayList<NavCategory>();

        try {
            if (response != null) {
                JSONObject object = new JSONObject(response);
                JSONObject navObject = object.getJSONObject("nav_index");
                // Both keys are required; if either is missing, the method throws before any
                // category is built and returns an empty list.
                JSONArray array = object.getJSONArray("search_index");

                Iterator<String> iterator = navObject.keys();
                while(iterator.hasNext()) {
                    String category = iterator.next();
                    List<JSONObject> templateList = new ArrayList<JSONObject>();
                    JSONArray indexArray = navObject.getJSONArray(category);
                    for(int i=0; i < indexArray.length(); i++) {
                        int index = indexArray.getInt(i);
                        // For example, nav_index {"Cards":[0,2]} picks elements 0 and 2 of
                        // search_index. An out-of-range position throws JSONException, and only
                        // the categories already completed are returned.
                        templateList.add(array.getJSONObject(index));
                    }
                    // A category is added only after all of its positions resolve, so a failing
                    // category is never added in part.
                    categories.add(new NavCategory(category, templateList));
                }
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
        return categories;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
