/*
 * Builds a fixed-size off-screen image and loads a sprite bank from resources, then runs a
 * background thread that redraws that image every frame and has the canvas copy it to the screen.
 * Each frame clears the buffer to black, steps to the next part group and draws its first part at
 * the canvas centre, then repaints and sleeps. The thread ends when quitRequested becomes true,
 * and shutdown only drops the sprite bank. State lives in static fields, so tests and other code
 * can read the buffer and bank directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 208;
	/**
	 * Sleep between frames in milliseconds; tests also use it as their polling interval.
	 */
	public static final long FRAME_TIME = 50L;
	
	/**
	 * Checked once per frame, so the loop stops within about one frame after it is set; nothing in
	 * this class sets it true.
	 */
	public static boolean quitRequested = false;
	public static Image renderTarget;
	public static Graphics bufferGraphics;
	public static SpriteFrames sprites;
	
	public final void init()
	{
		// The buffer must exist before the thread starts, because run clears it every frame even
		// when no sprites were loaded.
		renderTarget = Image.createImage( SCREEN_WIDTH, SCREEN_HEIGHT );
		bufferGraphics = renderTarget.getGraphics();
		
		MemoryTrace.traceMemoryAlloc( "Loading sprites", true );
		try
		{
			DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( "/sprites.bin" ) );
			SpriteFrames bank = new SpriteFrames();
			bank.load( stream, 1 );
			stream.close();
			// The bank is published only after both the data and the image load, so a failure
			// leaves sprites as it was, and the loop skips drawing while it is null.
			bank.image = Image.createImage( "/sprites.png" );
			sprites = bank;
		}
		catch (Exception ex)
		{
			MemoryTrace.logException( ex );
		}
		MemoryTrace.traceMemoryAlloc( "Loading sprites", false );
		
		// Reset before starting the thread so a second init runs a new loop instead of exiting at
		// once.
		quitRequested = false;
		new Thread( this ).start();
	}
	
	public final void run()
	{
		int group = 0;
		
		while (!quitRequested)
		{
			// Read into a local once per frame so shutdown nulling sprites mid-frame cannot make
			// drawPart run on null.
			SpriteFrames bank = sprites;
			
			bufferGraphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
			bufferGraphics.setColor( 0 );
			bufferGraphics.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
			
			if (bank != null)
			{
				// Advances before drawing, so with three groups the frames show groups 1, 2, 0, 1
				// and so on.
				group = (group + 1) % bank.partCounts.length;
				bank.drawPart( 0, group, getWidth() / 2, getHeight() / 2, false, false );
			}
			
			repaint();
			// Blocks until paint has copied the buffer, so the next frame's clear cannot be caught
			// half-copied.
			serviceRepaints();
			
			try
			{
				// An interrupt only cuts the sleep short; the loop then re-checks quitRequested.
				Thread.sleep( FRAME_TIME );
			}
			catch (InterruptedException ex)
			{
			}
		}
		
		MemoryTrace.logTrace( "Game loop ended" );
	}
	
	protected final void paint( Graphics g )
	{
		g.drawImage( renderTarget, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	
	public static final void shutdown()
	{
		MemoryTrace.logTrace( "Shutdown" );
		sprites = null;
	}
	
	public static final int readInt( DataInputStream stream ) throws IOException
	{
		return stream.readInt();
	}
	
	public static final int readUnsignedShort( DataInputStream stream ) throws IOException
	{
		return stream.readUnsignedShort();
	}
	
	public static final short readShort( DataInputStream stream ) throws IOException
	{
		return stream.readShort();
	}
	
	public static final byte readByte( DataInputStream stream ) throws IOException
	{
		return stream.readByte();
	}
	
	/**
	 * readFully blocks until length bytes arrive or throws EOFException.
	 */
	public static final void readBytes( DataInputStream stream, byte[] array, int offset, int length ) throws IOException
	{
		stream.readFully( array, offset, length );
	}
	
	public static final void drawRegion( Image target, Image src, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor, Graphics g )
	{
		g.drawRegion( src, xSrc, ySrc, width, height, transform, x, y, anchor );
	}
}
