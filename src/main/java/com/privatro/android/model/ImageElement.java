/*
 * Describes one image area of a design: its size, name, placement transform and, once uploaded,
 * where its image is stored. It also carries the bitmap the user picked. The bitmap is kept only
 * for upload and is not written by toJson.
 */
package com.privatro.android.model;

import android.graphics.Bitmap;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.privatro.android.util.Logger;
import com.privatro.android.util.StringUtils;

public class ImageElement implements DesignElement  {

	private static final String TAG = ImageElement.class.getSimpleName();
	
	private double height;
	private String imagePath;
	private String name;
	private String publicUrl;
	private Transform transform;
	private double width;
	
	/**
	 * Set by the caller before upload; Design.uploadImages skips elements whose bitmap is null.
	 */
	private Bitmap bitmap;
	
	public ImageElement(double height, String imagePath, String name,
			String publicUrl, Transform transform, double width) {
		
		this.height = height;
		this.imagePath = imagePath;
		this.name = name;
		this.publicUrl = publicUrl;
		this.transform = transform;
		this.width = width;
	}

	/**
	 * Path and URL start empty and are filled in after upload. If a key is missing, the exception
	 * is logged and fields not yet read keep their defaults, including a null transform, which
	 * toJson cannot format.
	 */
	public ImageElement(JSONObject jsonObject) {

		try {

			this.height = jsonObject.getDouble("height");
			this.imagePath = "";
			this.name = jsonObject.getString("name");
			this.publicUrl = "";
			this.transform = new Transform(jsonObject.getJSONObject("transform"));
			this.width = jsonObject.getDouble("width");

		} catch (JSONException exception) {
			Logger.logException(TAG, exception);
		}
	}

	@Override
	public String toJson() {
		// Locale.US keeps a dot as the decimal separator, as JSON requires. %f writes six
		// decimals, so 12.5 becomes 12.500000.
		return String.format(Locale.US,
				"{\"height\": %f, \"image_path\": \"%s\", \"name\": \"%s\", \"public_url\": \"%s\", \"transform\": %s, \"width\": %f}",
				height, StringUtils.escapeJson(imagePath), StringUtils.escapeJson(name), StringUtils.escapeJson(publicUrl), transform.toJson(),
				width);
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setTransform(Transform transform) {
		this.transform = transform;
	}
	
	public void setImagePath(final String imagePath) {
		this.imagePath = imagePath;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setWidth(double width) {
		this.width = width;
	}	 

	public void setPublicUrl(final String publicUrl) {
		this.publicUrl = publicUrl;
	}	
	
}
