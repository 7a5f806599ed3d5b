/*
 * Holds a design's elements and color scheme and writes them as JSON. uploadImages builds the
 * elements array from the map and uploads each image bitmap. toJson reads only that array, so it
 * writes an empty elements list until an upload pass has succeeded.
 */
package com.privatro.android.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import com.privatro.android.net.ApiHelper;

public class Design implements Serializable {

	private DesignElement[] elements;
	
	private ColorScheme colorScheme;
	
	private Dictionary<String, DesignElement> elementMap;
	
	public Design(Dictionary<String, DesignElement> designElements, ColorScheme colorScheme){
		
		this.colorScheme = colorScheme;
		
		this.elementMap = designElements;
		
		if (this.elementMap == null) {
			this.elementMap = new Hashtable<String, DesignElement>();
		}
		
	}
	
	public String toJson() {
		
		String result = "";
		
		String elementsJson = "";
		
		if(elements != null){
		
			for(int i = 0; i < elements.length; i++){
				
				if(i > 0){
					elementsJson += ",";
				}
				
				elementsJson += elements[i].toJson();
			}
		}
				
		result += "{";
		
		if(colorScheme != null){
			// The trailing comma works because the "elements" key is always written next.
			result += String.format("\"color_scheme\": %s,", colorScheme.toJson());
		}
		
		result += String.format("\"elements\": [%s]", elementsJson);
		
		result += "}";
		
		return result;
	}
	
	public void uploadImages(String userId) throws IOException {
		
		String baseUrl = String.format("https://%s.s3.amazonaws.com/", "example-production");
		int numberOfTries = 3;
		
		// Once the array exists, later calls return at once and upload nothing.
		if(elements == null) {
			
			elements = new DesignElement[elementMap.size()];
			
			int index = 0;		
			
			// Hashtable enumeration order is unspecified, so the order of elements in the JSON may
			// differ from insertion order.
			Enumeration<DesignElement> elementElements = elementMap.elements();
			
			while(elementElements.hasMoreElements()) {
				
				elements[index] = elementElements.nextElement();
				
				// An image area left empty has no bitmap and goes out with its empty path and URL.
				if (elements[index] instanceof ImageElement && ((ImageElement) elements[index]).getBitmap() != null) {
					
					ImageElement imageElement = (ImageElement) elements[index];										
					
					int numberOfUploaded = 0;	
					
					int count = 0;
					
					// Up to three attempts are made, and the first non-empty URL ends the loop.
					while(numberOfUploaded == 0 && (count < numberOfTries)) {
						
						String sourceUrl = ApiHelper.uploadImage(imageElement.getBitmap(), userId);
												
						if (sourceUrl != null && sourceUrl.length() > 0) {	
							imageElement.setPublicUrl(sourceUrl);						
							// The path is the URL with the storage base URL removed, so the base
							// followed by "a/b.png" gives "a/b.png".
							imageElement.setImagePath(sourceUrl.replace(baseUrl, ""));
							numberOfUploaded++;
						}						
						
						count++;					
					}
					
					if (numberOfUploaded == 0) {								
									
						// Clearing the array makes the next call rebuild it and upload every image
						// again from the start.
						elements = null;
						throw new IOException("Unable to upload file to S3");
					}								
				}		
				
				index++;
			}				
		}
	}
}
