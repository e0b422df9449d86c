/*
 * MIDlet entry point: the first start creates and initialises one GameCanvas, every start shows
 * it, and destroy shuts the canvas down before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DevilHunter extends MIDlet 
{    
	public static DevilHunter instance = null;
	public static GameCanvas gameCanvas = null;
	
	public DevilHunter()
	{
		super();
		instance = this;
	}
	

	public final void startApp() 
	{
		// Resuming after a pause reuses the existing canvas instead of rebuilding it.
		if (gameCanvas == null)
		{
			gameCanvas = new GameCanvas();
			gameCanvas.init();
		}
		
		Display.getDisplay(instance).setCurrent(gameCanvas);
	}
	
	public final void pauseApp()
	{
	}
	
	public final void destroyApp( boolean unconditional)
	{
		if (gameCanvas != null)
		{
			GameCanvas.shutdown();
			GameCanvas.quitRequested = true;
			
			gameCanvas = null;
			
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException ex)
			{
			}
		}
		
		notifyDestroyed();
	}
}
