/*
 * Entry point of the application: the constructor reads the SiteURL and MIDlet-Version application
 * properties and loads the text resource, and startApp builds the SuslikCanvas and runs it on its
 * own thread. Later startApp calls reshow and resume that canvas, pauseApp pauses it, and
 * destroyApp drops the static references before notifying the platform. openSiteUrl hands the
 * stored URL to the platform and exits when the platform asks for it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet
{
	//инстанс мидлета
	static GMidlet instance = null;
	//инстанс канвы
	static SuslikCanvas screen = null;

	//версия игры, которая читается из jad'a.
	public static String version= new String("0.0.0");

	static boolean started = false;

	static String siteUrl;
	////////////////////////////////////////////////////

	public GMidlet()
	{
		// getAppProperty returns null when the attribute is absent, and a null siteUrl makes
		// openSiteUrl do nothing.
		siteUrl = getAppProperty("SiteURL");

		try {
			// A load failure is only printed; construction continues.
			Messages.load("/lng");
		} catch(IOException e) {
			e.printStackTrace();
		}

		// Always overwrites the "0.0.0" initial value, falling back to "1.0.0" when the attribute
		// is missing.
		version = getAppProperty("MIDlet-Version");
		if (version == null)
			version = new String("1.0.0");

		started = true;
	}

	////////////////////////////////////////////////////
	////////////////////////////////////////////////////
	////////////////////////////////////////////////////
	public final void openSiteUrl()
	{
		if (siteUrl != null)
		{
			boolean ret = false;

			try
			{
				// In MIDP, platformRequest returns true when the MIDlet must exit before the
				// request can be served.
				ret = platformRequest(siteUrl);
				Thread.sleep(100);
				SuslikCanvas.gameLoaded = false;
			}
			catch(Exception e)
			{
				SuslikCanvas.gameLoaded = true;
			}

			// The application closes itself only when the platform requires it.
			if (ret)
			{
				destroyApp(true);
			}
		}
	}
	////////////////////////////////////////////////////

	public final void startApp()
	{
		// The first call creates the canvas and starts its thread; calls after a pause reuse it
		// and resume it.
		if(instance == null) {
			instance = this;
			screen = new SuslikCanvas();
			Display.getDisplay(this).setCurrent(screen);
			(new Thread(screen)).start();
		} else {
			Display.getDisplay(this).setCurrent(screen);
			//снять с паузы канву
			screen.resume();
		}
	}

	public final void pauseApp()
	{
		// pauseGame is called only when the canvas is not already suspended.
		if (screen.suspended == false)
		{
			screen.pauseGame();
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		SuslikCanvas.clearRepaintFlag();
		// With instance null, a later startApp would build a new canvas and thread.
		instance = null;
		screen = null;

		notifyDestroyed();
	}
	////////////////////////////////////////////////////
    private final boolean isOriginalJar()
    {
        String MIDlet_Jar_URL = null;
        try {
            MIDlet_Jar_URL = getAppProperty("MIDlet-Jar-URL");
            if (MIDlet_Jar_URL == null)
                return false;
        }
        catch (NullPointerException e) {
            return false;
        }

        String getUrl = Messages.texts[12]; //expected prefix of the jar URL
        if (getUrl.length() >= MIDlet_Jar_URL.length())
            return false;

        if (getUrl.compareTo(MIDlet_Jar_URL.substring(0, getUrl.length())) == 0)
            return true;
        else
            return false;
    }
	////////////////////////////////////////////////////

    private boolean checkManifest() {
        byte[] manifest = null;
        DataInputStream is = null;
        InputStream ros = null;
        ByteArrayOutputStream baos = null;

        boolean forceExit = false;
        try {
            ros = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
            is = new DataInputStream(ros);
            
            try {
                baos = new ByteArrayOutputStream(1024);
                int k = 0;
                while (k != -1) {
                    k = is.read();
                    baos.write(k);
                }
            } finally {
                try {
                    is.close();
                    ros.close();
                } catch (Throwable t) { }
            }       
        } catch (Throwable t) 
        {
            forceExit = true;
        }
        
        String manifStr;
        if (!forceExit) {
            manifest = baos.toByteArray();
            try {
                manifStr = new String(manifest, "ISO-8859-1");
                
                manifStr = manifStr.toUpperCase();
                String key = "MIDlet-Jar-URL".toUpperCase();
                
                if (manifStr.indexOf(key) != -1)
                    return false;
            } 
            catch (Throwable t) 
            {
            }
        }
            
        if (!isOriginalJar())
            return false;
        
        return true;
    }
}
