/*
 * Loads game resources from the application JAR and draws text for a full-screen canvas. A single
 * blob is read into dataBuffer by loadMainData. The typed readers decode arrays out of it through
 * an offset table at its head. processItems walks resource descriptors and sends each one to those
 * readers, to loadImage, or to the level-data loader and unloader. The text helpers keep the
 * current font state in fields set by applyFont and share it between measuring, wrapping and
 * drawing. A custom bitmap font is chosen by bit 31 of the face and is measured and drawn by
 * drawGlyphs from the tileData tables. Stream reads depend on openResource having set dataStream,
 * and loadLevelData depends on allocateTables having sized the per-map tables first.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas
{
	int scrollOffset;
	int baseY;
	int[] sineTable;

	/**
	 * Shared input stream set by openResource and read by every readResource helper until
	 * closeInput closes it; only one resource can be open at a time.
	 */
	DataInputStream dataStream;
	//data array used to retrieve resource 48 data
	byte[] dataBuffer = new byte[ 27685 ];

	/**
	 * Indexed by the argument of loadStrings, so that argument must be 0 to 5.
	 */
	String[] resourcePaths = new String [] {  "/50", "/51", "/49", "/52", "/53", "/54"};
	String[] labels = null; // store the loaded strings
	/**
	 * Number of strings in the last loaded table; grid[0] then holds phase + 1 offsets.
	 */
	short phase = 0;
	int[][] grid = null; // not actually the grid but the indexes for the strings

	Font font;

	/**
	 * Bit 31 set selects the custom bitmap font, in which case the system Font in font is not used
	 * for drawing or measuring.
	 */
	int fontFace;
	int fontStyle;
	/**
	 * May keep bits 31 and 15 from the requested size; getFontFlags passes this value on to
	 * drawGlyphs as its size argument.
	 */
	int fontSize;
	int fontHeight;
	int fontBaseline;
	/**
	 * RGB colour for system fonts; for the custom font, textColor and shadowColor together select
	 * the palette spriteFrames[textColor][shadowColor].
	 */
	int textColor;
	int shadowColor;

	/**
	 * Four parallel planes indexed [plane][map][frame]; loadLevelData fills them, and for fonts
	 * they hold glyph widths and metrics read by drawGlyphs and applyFont.
	 */
	short[][][] tileData;
	/**
	 * Indexed [id][frame], each frame a row of width shorts read by loadFrames.
	 */
	short[][][] spriteFrames;
	/**
	 * Per map, the start index into colData of each item's colliders, plus one closing entry equal
	 * to the total count.
	 */
	short[][] tileMap;
	/**
	 * Per collider, a packed short: the low 12 bits give the start in frameCoords and the top 4
	 * bits give the number of 4-short groups.
	 */
	short[][] colData;
	short[][] frameCoords;
	byte[][] byteRows;
	short[][][] chunkPixels;
	Image[][] chunkImages;

	int cursorIndex;
	int blockSize;
	int blockCount;

	/**
	 * drawGlyphs and spriteFrames are reached through this reference, so it must be set before
	 * text is drawn with the custom font.
	 */
	public static GameScreen instance = null;
	/**
	 * Only the first 61 bytes are stored in the record store; the rest is scratch space that
	 * loadSettings clears.
	 */
	byte[] saveData = new byte[ 72 ];

    /**
     * Calls advanceProgress before closing, and a failed close is ignored, so this can be called
     * after any read outcome.
     */
    private void closeInput() {
		advanceProgress();
		try {
			dataStream.close();
		} catch (Exception p) {}
	}

    private short readResourceShort() {
		try {
			// Big-endian, per DataInputStream; -1 on any failure, which callers cannot tell apart
			// from a stored -1.
			return dataStream.readShort();
		} catch (Exception p) {
			return -1;
		}
	}

    private byte readResourceByte() {
		try {
			return dataStream.readByte();
		} catch (Exception p) {
			return -1;
		}
	}

    /**
     * Loops because a single read may return fewer bytes than asked. It stops after n bytes or at
     * end of stream, and returns the count actually read, so a short count means the resource
     * ended early; any exception gives -1.
     */
    private int readResourceBytes(byte buf[], int off, int n) {
		try
		{
			int i = 0;
			int _n = 0;
			while (n != 0 && (_n = dataStream.read(buf, off, n)) != -1) {
				advanceProgress();
	
				i += _n;
				off += _n;
				n -= _n;
			}
			return i;
		}
		catch (Exception p) { return -1; }
	}

    private void readResourceBytes(byte buf[]) {
		readResourceBytes(buf, 0, buf.length);
	}

    private void readResourceShorts(short buf[]) {
		// Reads all bytes first and then joins each pair big-endian; if the stream ends early, the
		// tail of bb stays zero and so do the matching shorts.
		byte bb[] = new byte[buf.length * 2];
		readResourceBytes(bb, 0, bb.length);
		for (int i = 0; i < buf.length; ++ i) {
			buf[i] = (short)(((bb[i * 2] & 0xff) << 8) | (bb[i * 2 + 1] & 0xff));
		}
	}
    
    /**
     * Must run before any readXxxArray or readXxxMatrix call, since they decode only from
     * dataBuffer.
     */
    private void loadMainData()
	    {
	        openResource("/48", 0);
	        readResourceBytes(dataBuffer, 0, dataBuffer.length);
	        closeInput();
	    }
	    
	    /**
	     * Entry index of the offset table is a 2-byte big-endian value relative to the entry's own
	     * position. For example, index 3 with bytes 0x00 0x10 at offsets 6 and 7 gives idx 16 and
	     * pos 22. At pos there is a 2-byte count followed by that many 4-byte big-endian ints.
	     */
	    private int[] readIntArray( int index )
	    {              
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);                 
	        // Sum the index of the item and the position of the reference in the array                             
	        int pos = idx + index * 2;            
	        // The & 0xFF masks undo sign extension of the signed bytes; without them a byte of
	        // 0x80 or above would corrupt the higher bits.
	        int[] array = new int[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	        for (int i = 0; i < array.length; i++)
	        {                
	           	array[i] = ((dataBuffer[ pos++ ] & 0xFF) << 24) | ((dataBuffer[ pos++ ] & 0xFF) << 16) | ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF);   
	        }
	        return array;
	    }
	    
	    /**
	     * Same offset-table lookup as readIntArray, but the elements are 2-byte big-endian shorts.
	     */
	    private short[] readShortArray( int index )
	    {
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);         
	        // Sum the index of the item and the position of the reference in the array
	        int pos = idx + index * 2;
	               
	        short[] array = new short[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	        for (int i = 0; i < array.length; i++)
	        {                
	           	array[i] = (short)((dataBuffer[ pos++ ] & 0xFF) << 8 | ( dataBuffer[ pos++ ] & 0xFF));        	
	        }
	        return array;
	    }
	    
	    /**
	     * Same lookup; the elements are copied one byte each, and the mask followed by the cast
	     * leaves each value unchanged.
	     */
	    final byte[] readByteArray( int index )
	    {              
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);                
	        // Sum the index of the item and the position of the reference in the array
	        int pos = idx + index * 2;            
	        byte[] array = new byte[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	        for (int i = 0; i < array.length; i++)
	        {                
	           	array[i] = (byte)( dataBuffer[ pos++ ] & 0xFF );          	
	        }
	        return array;
	    }
	    
	    /**
	     * Layout at pos is a row count, then for each row its own 2-byte length followed by that
	     * row's 4-byte ints, so rows may differ in length.
	     */
	    private int[][] readIntMatrix( int index )
	    {             
	        // Get the precalculated start index of the item            
	        int idx = ((dataBuffer[ index * 2 ] & 0xFF) << 8 ) | (dataBuffer[ index * 2 + 1 ] & 0xFF);         
	        // Sum the index of the item and the position of the reference in the array                 
	        int pos = idx + index * 2;            
	        int[][] matrix = new int[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)][];
	        for (int r = 0; r < matrix.length; r++)
	        { 
	            matrix[r] = new int[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	            for (int c = 0; c < matrix[r].length; c++)
	            {            	
	               	matrix[r][c] = ((dataBuffer[ pos++ ] & 0xFF) << 24) | ((dataBuffer[ pos++ ] & 0xFF) << 16) | ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF);              		
	            }
	        }
	        return matrix;
	    }
	    
	    /**
	     * Same jagged layout as readIntMatrix with 2-byte elements.
	     */
	    private short[][] readShortMatrix( int index )
	    {
	        // Get the precalculated start index of the item            
	        int idx = (( dataBuffer[ index * 2 ] & 0xFF) << 8 ) | ( dataBuffer[ index * 2 + 1 ] & 0xFF);          
	        // Sum the index of the item and the position of the reference in the array               
	        int pos = idx + index * 2;
	        short[][] matrix = new short[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)][];
	        for (int r = 0; r < matrix.length; r++)
	        {              
	            matrix[r] = new short[ ((dataBuffer[ pos++ ] & 0xFF) << 8) | (dataBuffer[ pos++ ] & 0xFF)];
	            for (int c = 0; c < matrix[r].length; c++)
	            {               
	               	matrix[r][c] = (short)((dataBuffer[ pos++ ] & 0xFF) << 8 | ( dataBuffer[ pos++ ] & 0xFF));                   
	            }
	        }
	        return matrix;
	    }
	    
	    /**
	     * Returns null on any failure, so a missing image leaves a null in the descriptor slot
	     * rather than throwing.
	     */
	    private Image loadImage( String filename )
	    {
	        advanceProgress();     
	        try
	        {   
	            Image img = Image.createImage( filename );
	            advanceProgress();
	            return img;
	        }
	        catch( Exception ex ) { return null; }              
	    }

    /**
     * Walks the resource definitions.
     * Action 0 loads the resources of the sub-list selected by description,
     * action 1 releases them, and action 2 searches the whole list for the
     * resource named by description and returns its index.
     */
    private Object processItems(int initialAction, Object description) {
        // Descriptor layout, traced from the indices below: [0] type, [1] loaded flag for every
        // type except 8, then the type's own fields. Type 0 holds the name at [2] and the slot at
        // [3]. Types 1 to 7 store their result at [2] and read their name or blob index from [3].
        // Type 8 has no flag and reads [1] to [4].
        int endIndex = 0;
        int depth = 0;
        Integer resultOffset = null;
        boolean doSkip = false;
        if (initialAction == 2) {
            // searching walks the whole list
            endIndex = spriteDefs.length;
        } else {// loading and releasing walk the sub-list selected by description
            // For load and release, description is an Integer that picks a row of frameData whose
            // entries index spriteDefs.
            endIndex = frameData[((Integer) description).intValue()].length;
        }
        for (int indexB = 0; indexB < endIndex; indexB++) {
            depth = 0;
            Object[] aux = null;
            if (initialAction == 2) {
                aux = spriteDefs[indexB];
            } else {
                aux = spriteDefs[frameData[((Integer) description).intValue()][indexB]];
            }
            depth++; //read the transformation type
            int transformationType = ((Integer) aux[0]).intValue();
            doSkip = false;
            // Type 8 has no loaded flag, so it is rebuilt on every load request and never released
            // here.
            if (transformationType != 8) {
                // aux[1] tells whether the resource is already loaded, so the work is not done twice
                if (initialAction == 0) {
                    if (!((Boolean) aux[1]).booleanValue()) {
                        aux[1] = new Boolean(true); //mark the resource as loaded
                        depth++;
                    } else {//already loaded, skip it
                        doSkip = true;
                    }
                }
                if (initialAction == 1) {
                    // depth is 1 here, so this reads the flag at aux[1] and leaves depth at 2
                    // after clearing it.
                    if (((Boolean) aux[depth]).booleanValue()) {
                        aux[depth++] = new Boolean(false); //mark the resource as released
                    } else {//not loaded, skip it
                        doSkip = true;
                    }
                }
            }
            // In search mode no flag is checked and depth stays 1, which is why the name lookups
            // below use depth + 1 and depth + 2.
            if (!doSkip) {
                // level data
                if (transformationType == 0) {
                    if (initialAction == 0) {
                        String resourceTxt = (String) aux[depth++]; //read resource name
                        int low = ((Integer) aux[depth++]).intValue(); //read the slot to load into
                        // The value is read only to move depth past it.
                        int high = ((Integer) aux[depth++]).intValue(); //read but not used
                        loadLevelData(resourceTxt, low);
                    }
                    if (initialAction == 1) {
                        depth++; // ignore the resource name
                        unloadLevelData(((Integer) aux[depth++]).intValue());
                    }
                    //if is searching for some resource
                    if (initialAction == 2) {
                        //read resource name in the array
                        if (((String) aux[depth + 1]).compareTo((String) description) == 0) {//the resource found
                            resultOffset = new Integer(indexB);
                            break;
                        }
                    }
                }
                // image
                if (transformationType == 1) {
                    if (initialAction == 0) {
                        // Java evaluates the left-hand index before the right-hand side, so the
                        // image is stored at aux[2] and the name is read from aux[3]. The same
                        // order holds for the array and matrix loaders below.
                        aux[depth++] = loadImage((String) aux[depth++]);
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                    //if is searching for some resource
                    if (initialAction == 2) {
                        //read resource name in the array
                        if (((String) aux[depth + 2]).compareTo((String) description) == 0) {//the resource found
                            resultOffset = new Integer(indexB);
                            break;
                        }
                    }
                }

                // byte array
                if (transformationType == 2) {
                    if (initialAction == 0) {
                        aux[depth++] = readByteArray(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // short array
                if (transformationType == 3) {
                    if (initialAction == 0) {
                        aux[depth++] = readShortArray(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // int array
                if (transformationType == 4) {
                    if (initialAction == 0) {
                        aux[depth++] = readIntArray(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // short matrix
                if (transformationType == 6) {
                    if (initialAction == 0) {
                        aux[depth++] = readShortMatrix(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // int matrix
                if (transformationType == 7) {
                    if (initialAction == 0) {
                        aux[depth++] = readIntMatrix(((Integer) aux[depth++]).intValue());
                    }
                    if (initialAction == 1) {
                        aux[depth++] = null;
                    }
                }
                // chunk images
                if (transformationType == 8 && initialAction == 0) {
                    // Arguments are evaluated left to right: aux[1] and aux[2], then aux[3] and
                    // aux[4] select one frame of spriteFrames.
                    buildChunkImages(
                            ((Integer) aux[depth++]).intValue(),
                            ((Integer) aux[depth++]).intValue(),
                            instance.spriteFrames[((Integer) aux[depth++]).intValue()][((Integer) aux[depth]).intValue()]);
                }
            }
            advanceProgress();
        }
        advanceProgress();
        //free the released memory
        System.gc();
        // Non-null only for a successful search, holding the index into spriteDefs; load and
        // release always return null.
        return resultOffset;
    } 
    
    /** 
     * Load the strings from the resources
     * The first string contains all concatenated strings,
     * and the second is the indices of each string
     */
    private void loadStrings(int p_l)
	    {
	        try
	        {
	            int i = 0, eSize, eIndex = 0;
	
	            openResource( resourcePaths[p_l], 0 );
	
	            phase = readResourceShort();
	            grid = new int[1][phase+1];
	            labels = new String[ 1 ];
	            labels[0] = new String();
	
	            for (i = 0; i < phase; ++i)
	            {
	                // The stored length counts the trailing byte, so one is subtracted to get the
	                // text length.
	                eSize = (short)(readResourceShort() - 1 );
	                byte[] bytes = new byte[ eSize ];
	                readResourceBytes( bytes );
	                readResourceByte();
	                char[] str = new char[ bytes.length ];
	                
	                for( int j = 0; j < bytes.length; j++ )
	                {
	                    // Byte value 183 is replaced by 35 before the conversion to char.
	                    if( bytes[ j ] == (byte) 183 )
	                    {
	                        bytes[ j ] = (byte) 35 ;
	                    }
	                    
	                    str[ j ] = (char)( bytes[ j ] );
	                    // Masking maps the signed byte to 0 to 255, reading each byte as a Latin-1
	                    // code point.
	                    str[ j ] &= 255;	
	                } 
	                
	                String st = new String( str );
	                labels[0] = new StringBuffer().append( labels[0] ).append( st ).toString();
	                // Records where this string starts in the joined text. For example, "AB" then
	                // "CDE" give labels[0] = "ABCDE" and offsets 0, 2, and finally 5.
	                grid[0][i] = eIndex;
	                eIndex += eSize;
	            }
	            // The closing offset lets getString use grid[0][p_e + 1] as the end of the last
	            // string too.
	            grid[0][i] = eIndex;
	            closeInput();
	        }
	        catch (Exception p) {}
	    }

	    private String getString( int p_e )
	    {
	       // Continuing the example, getString(1) returns substring(2, 5), which is "CDE"; p_e
	       // must be below phase.
	       return labels[0].substring( grid[0][ p_e ], grid[0][ p_e + 1 ] ); 		
	    }
    
    /**
     * Opens the store and creates it if absent; an empty store gives false. Otherwise record 1 is
     * copied into buffer from offset 0, so buffer must be at least as long as that record. Any
     * failure closes the store and returns false.
     */
    private static boolean readRecord( String rs, byte[] buffer )
    {
        RecordStore r = null;

        try 
        {
            if( ( r = RecordStore.openRecordStore( rs, true )).getNumRecords() == 0 )
            {
                r.closeRecordStore();
                return false;
            } else 
            {
                r.getRecord( 1, buffer, 0 );
                r.closeRecordStore();
                return true;
            }
        }
        catch( Exception p ) { if( r != null ) try { r.closeRecordStore(); } catch( Exception e ) {} return false; }
    }

    /**
     * Record 1 is always the one used: it is added when the store is empty and overwritten
     * otherwise, so the store keeps a single record of len bytes.
     */
    private static void writeRecord( String rs, byte[] buffer, int len )
    {                
        RecordStore r = null;

        try 
        {
            if( (r = RecordStore.openRecordStore( rs, true )).getNumRecords() == 0 )
            {
                r.addRecord( buffer, 0, len );
            } else
            {
                r.setRecord( 1, buffer, 0, len );
            }
            r.closeRecordStore();
        }
        catch( Exception p ) { if( r != null ) try { r.closeRecordStore(); } catch( Exception e ) {} }
    }
    
    /**
     * Custom-font path: the modifiers pack a table id in the high 16 bits and a glyph offset in
     * the low 16 bits. Height and baseline are each the sum of planes 1 and 3 at entries 0x20 and
     * 0x21 past that offset. The system Font in font is left unchanged.
     */
    private void applyFont( Graphics g, int newfontFace, int newfontModifiers, int newfontSize, int color, int colorBkg )
    {        
        if( ( newfontFace & 0x80000000 ) != 0 ) // custom font
        {
            int id = ( newfontModifiers >> 16 );
            int offset = ( newfontModifiers & 0xFFFF );
            fontHeight = tileData[ 1 ][ id ][ offset + 0x0020 ] + tileData[ 3 ][ id ][ offset + 0x0020 ];
            fontBaseline = tileData[ 1 ][ id ][ offset + 0x0021 ] + tileData[ 3 ][ id ][ offset + 0x0021 ];
        }
        else
        {
            // The mask clears bits 31 and 15, which carry flags rather than Font constants.
            int face = newfontFace & 0x7FFF7FFF; // apply mask		
            int style = newfontModifiers & 0x7FFF7FFF;
            int maxHeight = newfontSize & 0x7FFF7FFF;
            
            // Keeps bits 31 and 15 of the size so they can be put back after a size is chosen.
            int aux = ( newfontSize & 0x80008000 );

            // Auto-fit: the rest of newfontSize is a maximum pixel height, and the largest
            // standard size that fits is picked. SMALL is used even if it is still too tall. For
            // example, 0x80000014 allows 20; a LARGE height of 22 fails and a MEDIUM height of 16
            // fits.
            if( ( newfontSize & 0x80000000 ) != 0 )
            {   // if it doesn't fit we use a smaller font
                int size = Font.SIZE_LARGE;
                
                if( Font.getFont( face, style, Font.SIZE_LARGE ).getHeight() > maxHeight )
                {   
                    size = Font.SIZE_MEDIUM;
                    
                    if( Font.getFont( face, style, Font.SIZE_MEDIUM ).getHeight() > maxHeight )
                    {
                        size = Font.SIZE_SMALL;  
                    }
                }
                
                newfontSize = size | aux;
            }            

            Font newfont = Font.getFont( face, style, newfontSize & 0x7fff7fff );
            // A null Graphics only records the font, so metrics can be prepared before anything is
            // drawn.
            if( g != null )
            {
                g.setFont( newfont );
            }
            font = newfont;
        }

        textColor = color;
        shadowColor = colorBkg;
        fontFace = newfontFace;
        fontStyle = newfontModifiers;
        fontSize = newfontSize;
    }
    
    /** Set the first and second color to draw the text. */
    private void setColors( int color, int colorBkg )
    {
        textColor = color;
        shadowColor = colorBkg;
    }
    
    /** Get the selected font height. */
    private int getFontHeight()
    {
        // Shadowed system fonts, with bit 31 or 15 set in the style, report 2 extra pixels for the
        // offset copies drawText draws.
        return ( fontFace & 0x80000000 ) != 0 ? fontHeight : font.getHeight() + ( ( fontStyle & 0x80008000 ) != 0 ? 2 : 0 );
    }
    
    /** Calculate the string length. */        
    private int getStringWidth( String string )
    {
        // For the custom font, drawGlyphs is run with a null Graphics, which only measures.
        return  ( fontFace & 0x80000000 ) != 0 ? instance.drawGlyphs( null, string, 0, 0, getFontFlags(), fontStyle, null ) :
                font.stringWidth( string ) + ( ( fontStyle & 0x80008000 ) != 0 ? 2 : 0 ) ;
    }
    
    /** Return the font flags.*/
    private int getFontFlags()
    {
        // Bit 15 set in the result makes drawGlyphs treat the font as monospaced, with the other
        // bits as the cell width.
        int flags = fontSize; // font size
        if( ( fontFace & 0x7FFFFFFF ) == 0x00000020 )
        {
            flags |= 0x00008000;
        }
        if( ( fontFace & 0x7FFFFFFF ) == 0x00008000 )
        {
            // The width taken from plane 0 at entry 0x10 past the glyph offset is added to the
            // size, and the monospaced bit is set.
            flags = ( flags + tileData[ 0 ][ fontStyle >> 16 ][ 0x0010 + ( fontStyle & 0xFFFF ) ] ) | 0x00008000;
        }
        return flags;
    }
    
    /** 
     *  Breaks a string in lines, splitting them where there are '\n' chars
     *  and performing a word-wrap for the given width in pixels.
     *  A tab is replaced by spaceSize spaces.
     *  @return String array.
     */
    private String[] wrapText( String str, int width, int spaceSize )
    {
        // Fixed room for 100 lines; the result is trimmed to the real count at the end.
        String[] buffer = new String[ 100 ];
        int bufLen = 0;
        if (str.length() == 0)  return new String[] { "" };
        int c = 0;
        boolean flagSpace = false;
        boolean flagNewLine = false;
        boolean flagTab = false;
        boolean flagEnd = false;
        String strBuf = "";
        String word = "";
        int i = 0;
        int len = 0;
        int tmpLen = 0;
        int outLen = 0;
        String tmpStr = null;
        // Measures a space as the width it adds between two glyphs, which also holds for fonts
        // whose gaps differ from a lone space.
        int spaceWidth = ( getStringWidth( "a a" ) - ( getStringWidth("a") << 1 ));
        
        while( i < str.length() ){
            c = str.charAt( i++ );
            if( c == ' ' )
            {
                flagSpace = true;
            }
            else
            {
                // The newline is handled as a word break that then flushes the line, so an empty
                // line is produced when two newlines follow each other.
                if( c == '\n' )
                {	// we need to put it at the end of the line.
                    flagSpace = true;
                    flagNewLine = true;
                    flagEnd = true;
                }
                else
                {
                    if( c == '\t' )
                    {
                        flagSpace = true;
                        flagTab = true;
                    } 
                    else
                    {
                        word = new StringBuffer().append( word ).append( (char)c ).toString();
                    }
                }
            }
            // the end of the string closes the last line
            if( i == str.length() ){
                flagSpace = true;
                flagNewLine = true;
                flagEnd = true;
            }
            // Loops because a word that overflows sets flagSpace again: the current line is
            // flushed first, then the word is placed on the fresh line in the next pass.
            while( flagSpace || flagNewLine ){
                if (flagSpace){
                    flagSpace = false;
                    if (tmpLen == 0)
                        {
                        tmpLen = getStringWidth ( word );
                    }

                    if ( tmpLen > width ){
                                // palabra mas ancha q la caja
                            strBuf = word;
                            flagEnd = false;
                            
                                word = "";
                                tmpLen = 0;
                        }
                        else {
                                tmpStr = strBuf;
                                outLen = len;
                                // A joining space is added only between two non-empty parts, so a
                                // line never starts with an added space.
                                if ( tmpStr.length() > 0 && word.length() > 0 ) {
                                        tmpStr = new StringBuffer().append( tmpStr ).append(" ").toString();
                                        outLen += spaceWidth;
                                }
                                tmpStr = new StringBuffer().append( tmpStr ).append(word).toString();
                                outLen += tmpLen;
                                // Does not fit: the line is committed, and the still-true
                                // flagSpace retries the same word.
                                if ( outLen > width ){
                                        flagNewLine = true;
                                        flagSpace = true;
                                }
                                else{
                                        strBuf = tmpStr;
                                        len = outLen;
                                        flagEnd = false;
                                        word = "";
                                        tmpLen = 0;
                                }
                        }
                }
                if (flagNewLine){
                        flagNewLine = false;
                        buffer[bufLen++] = strBuf;
                        strBuf = "";
                        len = 0;
                }
                // flagEnd stays set while a break is pending, so after an overflow the word's new
                // line is also flushed before this break character is done.
                if (flagEnd){
                        flagEnd = false;
                        flagNewLine = true;
                }
            }
            // Tab spaces go at the front of the next word, after the current word has been placed,
            // so they indent what follows the tab.
            if (flagTab){
                flagTab = false;
                for (int j = 0; j < spaceSize; ++j){
                        word = new StringBuffer().append(word).append(" ").toString();
                }
            }
        }
        String[] array = new String[bufLen];
        while (--bufLen >= 0){
                array[bufLen] = buffer [bufLen];
                buffer[bufLen] = null;
        }
        return array;
    }
    
    /** Draw a string with current attributes. 
     * @flags: | 1 Horizontal Center - | 2 Vertical Center - | 4 Left - | 8 Right
     */
    private void drawText( Graphics g, String str, int x, int y, int alignFlags )
    {
        if( ( fontFace & 0x80000000 ) != 0 )
        {
            // Measures with a null Graphics first, because alignment needs the full width before
            // any glyph is drawn.
            int width = instance.drawGlyphs( null, str, 0, 0, getFontFlags(), fontStyle, null );
            if( ( alignFlags & Graphics.HCENTER ) != 0 ) 		x -= ( width >> 1 );
            // The subtraction of width - 1 puts the last pixel column at x.
            if( ( alignFlags & Graphics.RIGHT )   != 0 ) 		x -= ( width - 1 );
            if( ( alignFlags & Graphics.BOTTOM )  != 0 ) 		y -= ( fontHeight - 1 );
            if( ( alignFlags & Graphics.VCENTER ) != 0 ) 		y -= ( fontHeight >> 1 );
            if( ( alignFlags & Graphics.BASELINE) != 0 ) 		y -= ( fontBaseline - 1 );
            
            instance.drawGlyphs( g, str, x, y, getFontFlags(), fontStyle, instance.spriteFrames[textColor][shadowColor] );
        }
        else
        {            
            // Moves the main text by one pixel away from the anchor edge so the shadow copies stay
            // on the anchor side.
            int off = 0; // offset for shadows (the +1 ones)
            if( ( fontStyle & 0x80008000 ) != 0 )
            {   // shadowed font, +1 offset
            	off = 1; 
            }
            
            if( ( alignFlags & Graphics.LEFT )    != 0) 		x += off;
            if( ( alignFlags & Graphics.RIGHT )   != 0) 		x -= off;
            
            // special case for VCENTER (custom method)
            if( ( alignFlags & Graphics.VCENTER ) != 0 )
            {
                // MIDP drawString does not accept VCENTER for text, so the text is drawn
                // BOTTOM-anchored, moved down by about 104/256 of the font height. For example, a
                // height of 16 gives (1664 + 128) >> 8 = 7 pixels.
                y += ( font.getHeight() * 104 + 128 ) >> 8;
                alignFlags &= ~Graphics.VCENTER;
                alignFlags |= Graphics.BOTTOM ;
            }
            if( ( alignFlags & Graphics.BOTTOM )  != 0 ) 		y -= off;
            if( ( alignFlags & Graphics.TOP )     != 0 ) 		y += off;
            
            if( ( fontStyle & 0x80008000 ) != 0 )
            {   // draw the shadow under the font
                g.setColor( shadowColor );
                // Outline copies are drawn only when bit 31 is set; with only bit 15 the shadow
                // colour is set but just the one-pixel offset applies.
                if( ( fontStyle & 0x80000000 ) != 0 )
                {   // outlined shadow ==> 4 copies
                    g.drawString( str, x+1, y,   alignFlags );
                    g.drawString( str, x-1, y,   alignFlags);
                    g.drawString( str, x,   y+1, alignFlags );
                    g.drawString( str, x,   y-1, alignFlags );
                }
            }
            
            g.setColor( textColor );
            g.drawString( str, x, y, alignFlags );
        }
    }

    /** Draw a list of strings : flag 0x20000 centers the block in y, flag 0x200000 aligns its bottom to y */
    private int drawTextLines( Graphics g, String[] lines, int x, int y, int linesSpace256, int startIndex, int len, int flags )
    {
        // linesSpace256 is line spacing in 1/256 units, rounded. For example, a font height of 14
        // with 384 (1.5 lines) gives (5376 + 128) >> 8 = 21 pixels.
        int lineHeight = ( ( getFontHeight() * linesSpace256 ) + 128 ) >> 8;
        
        if( startIndex < 0 )
        {
            startIndex = 0;
        }
        // A len of -1 means all remaining lines, and larger values are clipped, so the loop never
        // reads past the array.
        if( len == -1 || len > lines.length - startIndex )
        {
            len = lines.length - startIndex;
        }
        
        // Centering moves up by half the distance from the first baseline to the last, not by half
        // the full block height.
        if( ( flags & 0x00020000 ) != 0 ) 	y -= ( ( len - 1 ) * lineHeight ) >> 1;
        if( ( flags & 0x00200000 ) != 0 ) 	y -= ( len - 1 ) * lineHeight ;

        // The block flags live above bit 15 and are stripped so that only anchor bits reach
        // drawText.
        flags &= 0x0000ffff;

        for( int i = startIndex; i < startIndex + len; i++ )
        {   // draw each line of text
            drawText( g, lines[i], x, y, flags );
            y += lineHeight;
        }
        // Reports the block height as lines times lineHeight, for stacking the next content.
        return lineHeight * len ;
    }

    private void saveDefaults()
    {
        for( int i = 0; i < saveData.length; i++ )
        {
            saveData[ i ] = 0;
        }

        // Fixed default values are written at these positions; everything else starts at zero.
        saveData[ 31 ] = 45;
        saveData[ 32 ] = -75;
        saveData[ 33 ] = 65;
        saveData[ 34 ] = 71;

        saveData[ 59 ] = 1;        
        
        // Only the first 61 bytes are persisted, matching the range that loadSettings keeps.
        writeRecord( "S", saveData, 61 );
    }
    
    private void loadSettings()
    {
        int i;
        // With no stored record, the defaults written by saveDefaults are already in saveData, so
        // no second read is needed.
        if( !readRecord( "S", saveData ) )
        {
            saveDefaults();
        }
        
        // clear the part of the buffer that is not stored
        for( i = 61; i < saveData.length; i++ )
        {
            saveData[ i ] = 0;
        }
        // Byte 0 is reset to zero on every load, whatever was stored there.
        saveData[ 0 ] = 0;
    }
    
    /**
     * Must run before loadLevelData or loadFrames, since they store into these tables by slot.
     * Every table is replaced, so all maps and sprites loaded earlier are dropped.
     */
    private void allocateTables( int numMaps, int numSprites )
    {
        // dispose images
        if( chunkImages != null )
        {
            // Clearing the image references lets the old images be collected before the new tables
            // are allocated.
            for( int i = 0; i < chunkImages.length; i++ )
            {
                for( int j = 0; j < chunkImages[i].length; j++ )
                {
                    chunkImages[i][j] = null; 
                }
                chunkImages[i]= null; 
            }
        }
        

        advanceProgress();
        // create tables
        tileData = new short [ 4 ][ numMaps ][];
        spriteFrames = new short[ numSprites ][][];
        tileMap = new short [ numMaps ][]; 
        colData = new short [ numMaps ][];
        frameCoords = new short [ numMaps ][];
        byteRows = new byte [ numMaps ][];
        chunkPixels = new short[ numMaps ] [][];
        chunkImages = new Image[ numMaps ][];
        advanceProgress();

        System.gc();
    }

    /**
     * Header of ten shorts, of which five are used. Then, per frame, either a back-reference or
     * metrics plus pixel shorts. Then, per item, its colliders with their coordinate groups. Slot
     * id must be within the sizes given to allocateTables.
     */
    private void loadLevelData( String filename, int id )
    {
        int i, aux = 0;
        
        openResource( filename, 0 );

        readResourceShort(); // not used
        readResourceShort(); // not used
        short nColorsBase = readResourceShort();
        short nFrames = readResourceShort();
        short nItems = readResourceShort();
        short nColliders = readResourceShort();
        short nCollidersFrames = readResourceShort(); 
        readResourceShort(); // not used
        readResourceShort(); // not used
        readResourceShort(); // not used

        System.gc();
        //              realloc all objects      
        tileMap[id] = new short[ nItems + 1 ];	
        colData[id] = new short[ nColliders ];
        frameCoords[id] = new short[ nCollidersFrames * 4 ];
        
        tileData[0][id] = new short[ nFrames ];
        tileData[1][id] = new short[ nFrames ];        
        tileData[2][id] = new short[ nFrames ];
        tileData[3][id] = new short[ nFrames ];
        byteRows[id] = new byte[ nFrames ];
        chunkPixels[id] = new short[ nFrames ][];
        chunkImages[id] = new Image[ nFrames ];
        
        for( i = 0; i < nFrames; i++ )
        {
            advanceProgress();
            // Every frame of this map gets the same value, the low byte of nColorsBase.
            byteRows[ id ][ i ] = (byte)( nColorsBase & 0xFF );
            int pixels;
            int offset;
            // With bit 0x4000 set, the short is not a pixel count but the index of a frame whose
            // metrics and pixel array are shared. That index must be lower than i, since only
            // earlier entries have been filled.
            if( ( ( pixels = ( readResourceShort() & 0xFFFF ) ) & 0x4000 ) == 0x4000 ) 
            {   // the frame reuses the data of an earlier frame
                offset = pixels & 0xFFFFBFFF;
                tileData[0][id][i] = tileData[0][id][offset];
                tileData[1][id][i] = tileData[1][id][offset];
                tileData[2][id][i] = tileData[2][id][offset];
                tileData[3][id][i] = tileData[3][id][offset];
                chunkPixels[id][i] = chunkPixels[id][offset]; 
            }
            else
            {
                aux = readResourceShort();

                // One packed short gives two byte-sized metrics: the high byte goes to plane 0 and
                // the low byte to plane 1.
                tileData[0][id][i] = (short)( ( aux & 0xFF00 ) >> 8 );
                tileData[1][id][i] = (short)( aux & 0x00FF );

                tileData[2][id][i] = readResourceShort();
                tileData[3][id][i] = readResourceShort();                                                
                
                chunkPixels[id][i] = new short[ pixels ] ;
                readResourceShorts( chunkPixels[id][i] );
            }        
        }
      
        int coord = 0; // index into frameCoords
        for( i = aux = 0; i < nItems; i++ )
        {        
            advanceProgress();
            // Only the high byte of the item header is used, as this item's collider count.
            int num = ( ( readResourceShort() & 0xFF00 ) >> 8 );
            
            tileMap[ id ][ i ] = (short)aux;
            
            for( int j = 0; j < num; j++ )
            {
                int cnt = readResourceShort();
                
                int cnt1 = ( cnt & 0xF000 ) >> 12;
                
                // Packs the start of this collider's groups in frameCoords into 12 bits and the
                // group count into 4 bits, so only starts below 4096 are kept intact.
                colData[ id ][ aux ] = (short)( ( coord & 0x0FFF ) | ( ( cnt1 & 0x000F ) << 12 ) );

                for( int ej1 = 0; ej1 < cnt1; ej1++ )
                {
                    frameCoords[id][coord + 0] = readResourceShort(); 
                    frameCoords[id][coord + 1] = readResourceShort(); 
                    // The third short holds two values: the low 14 bits go to slot 2 and the top
                    // bits, shifted down, go to slot 3. The value is sign-extended, so a set top
                    // bit gives a negative slot 3.
                    int st = readResourceShort();
                    frameCoords[id][coord + 2] = (short)( st & 0x3FFF );
                    frameCoords[id][coord + 3] = (short)(st >> 14);
                    coord += 4;
                }
                
                // go to next collider master
                aux++;
            }
        }
        // For example, items with 2 and 1 colliders give tileMap entries 0, 2 and 3.
        tileMap[ id ][ nItems ] = (short)aux;        
        closeInput();

        advanceProgress();
    }
    
    /* Unallocate Data. */
    
    private void unloadLevelData( int id )
    {
        tileMap[id] = null;
        colData[id] = null;
        frameCoords[id] = null;
        
    	tileData[0][id] = null;
    	tileData[1][id] = null;
        tileData[2][id] = null;
    	tileData[3][id] = null;
    	byteRows[id] = null;
        chunkPixels[id] = null;
    	chunkImages[id] = null;
        advanceProgress();
        System.gc();    
    }
    
    /**
     * Layout is a short row width, a short frame count, then count rows of width big-endian
     * shorts; type is passed through to openResource.
     */
    private void loadFrames( String filename, int id, int type )
    {        
        openResource( filename , type );

	int width   = readResourceShort();
	int nFrames = readResourceShort();
	
	spriteFrames[ id ] = new short[ nFrames ][];
              
	for( int i = 0; i < nFrames; i++ )
	{             
            spriteFrames[ id ][ i ] = new short[ width ];
            readResourceShorts( spriteFrames[ id ][ i ] );
        }
	closeInput();
	advanceProgress();
    }
    
    /** Draws a string with a custom font, or only measures it when g is null; returns the end position. */
    private int drawGlyphs( Graphics g, String str, int x, int y, int size, int key, short[] spac )
    {
        // key packs the table id in the high 16 bits and the glyph offset in the low 16 bits, the
        // same packing applyFont reads from the font modifiers.
        int id = key >> 16;
        key &= 0xffff;
        int end = 0;
        int val;
        int mod = 0;
        // Bit 15 set with bit 31 clear means monospaced: the remaining bits become both the cell
        // width (mod) and size.
        if( ( size & 0x80008000 ) == 0x00008000 )
        {   // monospaced: every glyph takes the same width
            size = mod = size & ~0x8000;
        }
        for( int i = 0; i < str.length(); i += 1 )
        {
            // A character maps to a glyph index relative to 0x20. Results of 0 and 0x80 are drawn
            // as blanks, advancing by the cell width or by the plane 0 entry 73 past the offset.
            if( ( ( val = key + (str.charAt(i) - 0x20) ) == 0 ) || ( val == 0x80 ) )
            {
                if( mod != 0 )
                {
                    x += mod;
                }
                else
                {
                    x += tileData[0][id][key + 73];
                }
            }
            else
            {
                int x1 = x;
                if( mod != 0 )
                {   
                    // Centers the glyph in its cell. For example, a cell of 8 and a glyph width of
                    // 5 move it right by (8 - 5) >> 1 = 1.
                    x1 += ( mod - ( tileData[0][id][val] + tileData[2][id][val] ) ) >> 1 ;
                    x += mod;
                }
                else
                {
                    // Proportional advance is the sum of planes 0 and 2 for that glyph.
                    x += tileData[0][id][val] + tileData[2][id][val];
                }
                if( g != null )
                {
                    drawSpriteChunk( g, x1, y, ( id << 16 ) | val, 0, spac );
                }
            }
            // Recorded before the extra spacing is added, so the returned width leaves out the gap
            // after the last glyph.
            end = x;
            if( mod == 0 )
            {
                x += size;
            }
        }
        return end;
    }
}
