/*
 * Runs the game as a MIDlet that keeps one static instance, builds the MainCanvas and starts a
 * thread that runs its game loop. The lifecycle callbacks forward to the canvas's showNotify,
 * hideNotify and quitting flag. When the loop returns, the thread drops its references, opens the
 * link in uri if one is set, and calls notifyDestroyed. The class also reads application
 * properties: a language index, a mode from MG_Impl, and a product list from MG_PRODUCTS with buy
 * and catalogue URIs for each product. getCascadingMode gives 0 until loadProductInfo has filled
 * products.
 */
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet
implements Runnable
{

	static MainCanvas game;
    static CTmidlet midp;


    public CTmidlet(){
		// A second construction returns at once, so midp stays the first instance and only one
		// game thread is started.
		if (midp != null) return;

		midp = this;
		uri = null;
		products = null;
		productTypes = null;
		uris = null;
		cataloguris = null;

		game = new MainCanvas(midp);
		// The thread starts only if MainCanvas set its static instance, which the lifecycle
		// methods use.
		if (game != null && MainCanvas.instance != null) {
			new Thread(midp).start();
		}
    }

	public final void startApp(){
		// Before the game exists, or after run() has cleared game, the lifecycle callbacks do
		// nothing.
		if(game==null) return;
		MainCanvas.instance.showNotify();
	}

	public final void pauseApp(){
		if(game==null) return;
		MainCanvas.instance.hideNotify();
	}

	public final void destroyApp(boolean unconditional){
		if(game==null) return;
		MainCanvas.instance.isQuitting = true;
	}


	/**
	 * This runs for the whole game session: runGameLoop() returns when the game ends, and only then is
	 * the link opened and the MIDlet destroyed.
	 */
	public final void run(){
		game.runGameLoop();

		game=null;
		System.gc();
		midp = null;
		System.gc();
		// open the pending link, if any, before leaving
		if(uri != null) {
			try {
				// Any exception here is swallowed, so notifyDestroyed is still reached.
				Thread.sleep(500);
				platformRequest(uri);
				Thread.sleep(500);
			} catch (Exception e) {
    		}
		}
		notifyDestroyed();
    }

	static String[] products;
	static int[] productTypes;			//type of each product
	static String      uri;
	static String[] uris;
	static String[]    cataloguris;

    /**
     * Returns the index in languages whose code matches the start of the locale, ignoring case, so
     * "de-DE" gives 2. An unlisted locale gives 6 (languages.length) and no locale gives -1. A
     * non-blank Force-Locale property overrides microedition.locale.
     */
    final int getLanguageIndex() {
		String[] languages = {
			"en",
			"es", 
			"de", 
			"fr", 
			"it", 
			"pt"
		};

		String language=null;
		int index = -1;

		try {
			String lang =  midp.getAppProperty("Force-Locale");
			if ( lang==null ||lang.trim().length()==0 ) language = System.getProperty("microedition.locale");
			else                                        language = lang;
		} catch (Exception e) {}

		if ((language!=null) && 0<language.trim().length()) {
			index=0;
			while (index<languages.length) {
				if ( languages[index].trim().toUpperCase().equals( 
							language.trim().substring(0,languages[index].length()).toUpperCase() ) ) break;
				index++;
			}
		}
		return index;
	}


	/**
	 * MG_Impl must equal "wap" (2), "static" (1) or "wapstatic" (3) after trimming and
	 * lowercasing; any other value gives 0.
	 */
	final int getCascadingMode() {
		String impl;
		int mode = 0;

		if ((impl=getAppProperty("MG_Impl")) ==null 
				|| impl.length()             ==0   ) return mode;

		impl=impl.trim().toLowerCase();

		if (impl.compareTo("wap"       )==0) mode=2;
		if (impl.compareTo("static"    )==0) mode=1;
		if (impl.compareTo("wapstatic" )==0) mode=3;

 		if ( 	products==null 
			 || products.length==0 ) mode=0;

		return 
			mode;
	}

	/**
	 * products, productTypes, uris and cataloguris are parallel by index; with no products the
	 * other three keep the nulls set in the constructor.
	 */
	final void loadProductInfo() {

		products = parseProductsRow(
			getAppProperty("MG_PRODUCTS"));


		if (products==null||0>=products.length) return;

		productTypes = new int[products.length];
		uris = new String[products.length];
		cataloguris = new String[products.length];

		int i=0;
		while (i<products.length) {

			uris[i] = getAppProperty("MG_BUYURI_"+products[i]);
			cataloguris[i] = getAppProperty("MG_CATURI_"+products[i]);

			// parseProductsRow keeps only these four codes, so every entry gets one of these
			// types.
			if ( products[i].equals("BRN") ) productTypes[i] = 0;
			if ( products[i].equals("PRO") ) productTypes[i] = 1;
			if ( products[i].equals("F08") ) productTypes[i] = 2;
			if ( products[i].equals("LOG") ) productTypes[i] = 3;

			i++;
		}

	}

		/**
		 * Keeps the allowed codes in input order, duplicates included, without trimming, so " PRO"
		 * is dropped. For example, "PRO,XYZ,LOG" builds kept "PRO,LOG," with counter 2 and returns
		 * {"PRO","LOG"}. A null or empty row gives null; a row with no allowed codes gives an
		 * empty array.
		 */
		static String[] parseProductsRow(String row) {

			if (row==null||row.equals("")) return null;
	
			int counter=0;
			String kept="";
	
			do {
				if ( row.indexOf(',') != -1 ) {
					String code=row.substring(0,row.indexOf(','));
					if(",BRN,PRO,F08,LOG,".indexOf(','+code+',')!=-1){
						counter=counter+1;
						kept+=code+',';
					}
					row=row.substring(row.indexOf(',')+1);
				}
				else {
					if (",BRN,PRO,F08,LOG,".indexOf(','+row+',')!=-1) {
						counter+=1;
						kept+=row+',';
					}
					row=null;
				}
			} while (row!=null);
	
			// Each kept code ends in a comma, so each pass takes one code off the front of kept.
			String[] res = new String[counter];
			for (int i=0;i<res.length;i++){
				res[i]=kept.substring(0,kept.indexOf(','));
				kept=kept.substring(kept.indexOf(',')+1);
			}
			return res;
		}
}
