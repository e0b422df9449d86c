/*
 * Runs the game in a headless emulator and checks it end to end: the loop draws the sprite, a
 * second startApp keeps the same canvas, and destroyApp stops the thread and clears the statics.
 * The launch, buffer-read and thread-detection helpers are shared with SpriteFramesTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class DevilHunterTest
{
	/**
	 * Pixel value, as getRGB returns it, that the tests look for to prove the sprite image was
	 * drawn.
	 */
	public static final int PLACEHOLDER = 0xFFFF00FF;
	
	static final void startGame()
	{
		// Later assertions read GameCanvas and DevilHunter statics directly, which relies on the
		// game classes being loaded by the system class loader chosen here.
		Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "DevilHunter" } );
	}
	
	static final int[] bufferPixels()
	{
		int[] pixels = new int[GameCanvas.SCREEN_WIDTH * GameCanvas.SCREEN_HEIGHT];
		// Scanline length equals the width, so pixel (x, y) sits at index y * 176 + x.
		GameCanvas.renderTarget.getRGB( pixels, 0, GameCanvas.SCREEN_WIDTH, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT );
		return pixels;
	}
	
	static final boolean bufferShows( int colour )
	{
		int[] pixels = bufferPixels();
		for( int i = 0; i < pixels.length; i++ )
		if( pixels[i] == colour ) return true;
		return false;
	}
	
	static final boolean loopRunning()
	{
		// True while any live thread has GameCanvas.run on its stack.
		for( StackTraceElement[] stack : Thread.getAllStackTraces().values() )
		for( StackTraceElement frame : stack )
		if( frame.getClassName().equals( "GameCanvas" ) && frame.getMethodName().equals( "run" ) ) return true;
		return false;
	}
	
	@Test
	public void startsResumesAndQuits() throws Exception
	{
		startGame();
		GameCanvas canvas = DevilHunter.gameCanvas;
		assertNotNull( GameCanvas.sprites.image );
		
		boolean drawn = false;
		// Polls for up to 400 × 5 ms, about two seconds, for a drawn frame while the canvas is
		// current.
		for( int i = 0; i < 400 && !drawn; i++ )
		{
			drawn = bufferShows( PLACEHOLDER ) && Display.getDisplay( DevilHunter.instance ).getCurrent() == canvas;
			Thread.sleep( 5 );
		}
		assertTrue( drawn );
		assertNotNull( canvas );
		assertTrue( loopRunning() );
		
		// Resuming must not build a second canvas or switch the display away.
		DevilHunter.instance.startApp();
		assertSame( canvas, DevilHunter.gameCanvas );
		assertSame( canvas, Display.getDisplay( DevilHunter.instance ).getCurrent() );
		
		DevilHunter.instance.destroyApp( true );
		assertNull( DevilHunter.gameCanvas );
		assertTrue( GameCanvas.quitRequested );
		assertNull( GameCanvas.sprites );
		// Checked right after destroyApp returns, so the loop thread must already have left run.
		assertFalse( loopRunning() );
	}
}
