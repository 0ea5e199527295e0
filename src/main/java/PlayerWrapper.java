/*
 * Wraps an MMAPI Player created from a stream and content type. If creation throws, player stays
 * null, which callers check. Every other method calls the player directly, so none may be used
 * while it is null.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class PlayerWrapper
{
    public Player player;
    
    public PlayerWrapper(InputStream stream, String contentType)
    {
        try {    
            player = Manager.createPlayer(stream, contentType);
	    } 
        catch(Exception e) {
    	    player = null;
	    }
    }
    
    public final void realize() throws MediaException
	{
        player.realize();
    }
    
    public final void start() throws MediaException
    {
        player.start();    
    }
    
    
    public final void close()
    {
        player.close();    
    }
    
    public final void setLoopCount(int loopCount)
    {
        player.setLoopCount(loopCount);
    }
    
    public final Control getControl(String type)
    {
        // The control is looked up by name, for example "VolumeControl", and the caller must cast
        // the result.
        return player.getControl(type);
    }
    
}
