/*
 * Maps a font name, as it appears in design data, to a font file path under "fonts", and writes
 * the name back as JSON. The lookup table is static and shared by every instance. A name missing
 * from the table is used as the file name itself.
 */
package com.privatro.android.model;

import java.io.Serializable;
import java.util.HashMap;

import com.privatro.android.util.StringUtils;

public class FontFace implements Serializable {

	private static final String TAG = FontFace.class.getSimpleName();

	/**
	 * Keys are exact, case-sensitive names, spaces included. Several spellings of one font point
	 * to the same file, so a lookup matches whichever spelling the data uses.
	 */
	private static final HashMap<String, String> FONT_FILES = new HashMap<String, String>();	

	static{

		// The table is filled once when the class loads and is only read afterward, so a new
		// spelling is supported by adding an entry here.
		FONT_FILES.put("Acknowledgement", "acknowledgement.ttf");
		FONT_FILES.put("AmaticSC-Regular", "AmaticSC-Regular.ttf");
		// The first three keys differ only in spacing and a style word yet share one file; the
		// same pattern runs through the table.
		FONT_FILES.put("Arimo", "Arimo-Regular-Latin.ttf");
		FONT_FILES.put("ArimoRegular", "Arimo-Regular-Latin.ttf");
		FONT_FILES.put("Arimo Regular", "Arimo-Regular-Latin.ttf");
		FONT_FILES.put("Arimo Bold", "Arimo-Bold-Latin.ttf");
		FONT_FILES.put("Balham", "balham.otf");
		FONT_FILES.put("Balham Regular", "balham.otf");
		FONT_FILES.put("BenHand", "BenHand.otf");
		FONT_FILES.put("Blackout", "Blackout-Midnight.ttf");
		FONT_FILES.put("BodoniSvtyTwoITCTTBold", "Bodoni_SvtyTwo_ITC_TT_Bold.ttf");
		FONT_FILES.put("BodoniSvtyTwoITCTTBookIta", "Bodoni_SvtyTwo_ITC_TT_BookIta.ttf");
		FONT_FILES.put("BodoniSvtyTwoOSITCTTBold", "Bodoni_SvtyTwo_OS_ITC_TT_Bold.ttf");
		FONT_FILES.put("BodoniSvtyTwoOSITCTT", "Bodoni_SvtyTwo_OS_ITC_TT_BookIt.ttf");
		FONT_FILES.put("BodoniSvtyTwoSCITCTTBook", "Bodoni_SvtyTwo_SC_ITC_TT_Book.ttf");
		FONT_FILES.put("Bodoni SvtyTwo OS ITC TT BookIt", "Bodoni_SvtyTwo_OS_ITC_TT_BookIt.ttf");
		FONT_FILES.put("Budmo Jiggler", "budmo-jiggler.otf");
		FONT_FILES.put("CardoRegular", "Cardo104s-webfont.ttf");
		FONT_FILES.put("ChopinScript", "ChopinScript.ttf");
		FONT_FILES.put("ChunkFive", "Chunk.otf");
		FONT_FILES.put("CopprplGoth BT", "tt0420m_.ttf");
		FONT_FILES.put("Eau-SansBookOsF", "eau_sans_book.otf");
		FONT_FILES.put("Eau Sans Book OsF", "eau_sans_book.otf");
		FONT_FILES.put("Eau Sans Black OsF", "eau_sans_black.otf");
		FONT_FILES.put("Eau Sans Black", "eau_sans_black.otf");
		FONT_FILES.put("EBGaramondRegular", "EBGaramond-webfont.ttf");
		FONT_FILES.put("English111 Presto BT", "tt0595m_.ttf");
		FONT_FILES.put("Futura Md BT", "TT0144M_.TTF");
		FONT_FILES.put("Futura Bk BT", "TT0140M_.TTF");
		FONT_FILES.put("Futura Bk BT Book", "TT0140M_.TTF");
		FONT_FILES.put("GFSBodoni-Regular", "bodoni.otf");
		FONT_FILES.put("GFSBodoni-Regular Regular", "bodoni.otf");
		FONT_FILES.put("GFSFleischman-Regular", "fleischman.otf");
		FONT_FILES.put("JosefinSansStd", "josefin.ttf");
		FONT_FILES.put("Josefin Sans Regular", "josefin.ttf");
		FONT_FILES.put("KalenderblattGrotesk", "KalenderblattGrotesk.ttf");
		FONT_FILES.put("Honey Script", "HoneyScript-Light.ttf");
		FONT_FILES.put("Honey Script Light", "HoneyScript-Light.ttf");
		FONT_FILES.put("League Gothic", "league-gothic.otf");
		FONT_FILES.put("League Gothic Regular", "league-gothic.otf");
		FONT_FILES.put("Libre Baskerville", "LibreBaskerville-Regular.otf");
		FONT_FILES.put("Libre Baskerville Regular", "LibreBaskerville-Regular.otf");		
		FONT_FILES.put("LinLibertineOC", "linux-libertine-small-caps.ttf");
		FONT_FILES.put("LinLibertineOC Regular", "linux-libertine-small-caps.ttf");
		FONT_FILES.put("MarketingScript", "MarketingScript.ttf");
		FONT_FILES.put("Marketing Script Regular", "MarketingScript.ttf");
		FONT_FILES.put("Monterey BT", "tt0982m_.ttf");
		FONT_FILES.put("Pinewood", "Pinewood.ttf");
		FONT_FILES.put("RadisSans-Medium", "radis-sans.otf");		
		FONT_FILES.put("RadisSans-Medium Medium", "radis-sans.otf");
		FONT_FILES.put("Rockmaker", "rockmaker-webfont.ttf");
		FONT_FILES.put("Romantiques", "Romantiques.otf");
		FONT_FILES.put("spinweradCBold", "spinwerad-small-caps.ttf");
		FONT_FILES.put("Tangerine", "Tangerine.ttf");
		FONT_FILES.put("UMTypewriter", "um-typewriter-regular.otf");
		FONT_FILES.put("UMTypewriter Book", "um-typewriter-regular.otf");
		
		// A second group follows, again mapping hyphenated and spaced spellings of one name to a
		// single file.
		FONT_FILES.put("Abril Fatface", "abrilfatface-regular-webfont.ttf");
		FONT_FILES.put("Antonio-Bold", "antonio-bold-webfont.ttf");
		FONT_FILES.put("Antonio Bold", "antonio-bold-webfont.ttf");
		FONT_FILES.put("Antonio-Regular", "antonio-regular-webfont.ttf");
		FONT_FILES.put("Antonio Regular", "antonio-regular-webfont.ttf");
		FONT_FILES.put("GrandHotel", "grandhotel-regular-webfont.ttf");
		FONT_FILES.put("Grand Hotel Regular", "grandhotel-regular-webfont.ttf");
		FONT_FILES.put("OstrichSans-Black", "ostrich-black.ttf");
		FONT_FILES.put("Ostrich Sans Black", "ostrich-black.ttf");
		FONT_FILES.put("Ostrich Sans Medium", "ostrich-black.ttf");		
		FONT_FILES.put("PlayfairDisplay-Bold", "PlayfairDisplay-Bold.otf");
		FONT_FILES.put("Playfair Display Bold", "PlayfairDisplay-Bold.otf");
		FONT_FILES.put("Questrial-Regular", "Questrial-Regular.otf");
		FONT_FILES.put("Questrial Regular", "Questrial-Regular.otf");
		FONT_FILES.put("Raleway-ExtraBold", "Raleway-ExtraBold.otf");
		FONT_FILES.put("Raleway Bold", "Raleway-ExtraBold.otf");		
		FONT_FILES.put("Raleway Light", "Raleway-ExtraLight.otf");
		FONT_FILES.put("Sofia-Regular", "Sofia-Regular.otf");
		FONT_FILES.put("TheanoModern-Regular", "TheanoModern-Regular.ttf");
		FONT_FILES.put("Theano Modern Regular", "TheanoModern-Regular.ttf");
		FONT_FILES.put("Abril Fatface Regular", "abrilfatface-regular-webfont.ttf");		
	}
    
    /**
     * May be null; HashMap accepts a null key, so the lookup then misses and the path ends in
     * "null".
     */
    private String fontName;
    
    /**
     * The name is stored as given and nothing is resolved until getFontPath runs, so an unknown
     * name is not detected here.
     */
    public FontFace(String fontName) {
        this.fontName = fontName;
    }
    
	/**
	 * Example: "Balham Regular" is found and yields "fonts/balham.otf". A name missing from the
	 * table, such as "X Y", yields "fonts/X Y" unchanged.
	 */
	public String getFontPath() {	
	
		String fontFile = FONT_FILES.get(fontName);

		// Falling back to the raw name lets a font file named exactly like its font work without a
		// table entry.
		return String.format("%s/%s", "fonts", fontFile != null ? fontFile : fontName);
	}
    
    public String toJson() {
        
        // Only the name is written; the resolved file path never appears in the JSON.
        return String.format("{\"name\": \"%s\"}", StringUtils.escapeJson(fontName));
    }
}
