/*
 * Tests SpriteFrames in two ways: loading from a hand-built byte stream, and drawPart's placement,
 * mirroring and screen-edge cutting in GameCanvas's buffer. Setup starts the game to get the
 * loaded sprite image, then stops the loop so it cannot clear the buffer between drawing and
 * reading. A small hand-made bank reuses that image, and each draw test rewrites its single part's
 * bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteFramesTest
{
	static SpriteFrames bank;
	
	@BeforeClass
	public static void startAndStopLoop() throws Exception
	{
		DevilHunterTest.startGame();
		// Waits a frame at a time until no thread is inside run.
		GameCanvas.quitRequested = true;
		while( DevilHunterTest.loopRunning() ) Thread.sleep( GameCanvas.FRAME_TIME );
		
		// One 4 by 2 frame and one group of one part, whose bytes draw() sets.
		bank = new SpriteFrames();
		bank.frameOffsets = new short[] { 0, 0, 4, 2 };
		bank.partStart = new short[] { 0 };
		bank.partCounts = new byte[] { 1 };
		bank.image = GameCanvas.sprites.image;
	}
	
	static final DataInputStream bankStream( boolean complete ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// loadsBank shows where these bytes land: the eight shorts 1 to 8 become frameOffsets, the
		// two groups give part counts 1 and 2, their three four-byte parts fill partData, and the
		// 11..14 and 21..24 bytes appear in partOffsets.
		out.writeInt( 7 );
		out.writeShort( 0 );
		out.writeShort( 2 );
		for( int i = 1; i <= 8; i++ ) out.writeShort( i );
		out.writeShort( 2 );
		out.writeShort( 3 );
		out.writeByte( 128 );
		out.writeByte( 1 );
		out.write( new byte[] { 1, 64, -3, 4, 11, 12, 13, 14 } );
		out.writeByte( 64 );
		out.writeByte( 2 );
		out.write( new byte[] { 0, 0, 1, 2, 1, 0, 3, 4, 21, 22, 23, 24 } );
		out.writeShort( 1 );
		out.writeByte( 2 );
		out.write( new byte[] { 5, 6, 7, 8 } );
		out.writeByte( 9 );
		out.writeByte( 1 );
		// An incomplete stream writes only 5 of the 8 final shorts, so load runs out of input and
		// throws EOFException.
		for( int i = 0; i < ( complete ? 8 : 5 ); i++ ) out.writeShort( -i );
		return new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
	}
	
	@Test
	public void loadsBank() throws Exception
	{
		SpriteFrames frames = new SpriteFrames();
		frames.load( bankStream( true ), 1 );
		assertEquals( 7, frames.version );
		assertArrayEquals( new short[] { 1, 2, 3, 4, 5, 6, 7, 8 }, frames.frameOffsets );
		assertArrayEquals( new short[] { 0, 1 }, frames.partStart );
		assertArrayEquals( new byte[] { 1, 2 }, frames.partCounts );
		assertArrayEquals( new byte[] { 1, 64, -3, 4, 0, 0, 1, 2, 1, 0, 3, 4 }, frames.partData );
		assertArrayEquals( new short[] { 11, 12, 13, 14, 0, 0, 0, 0, 0, 0, 0, 0, 21, 22, 23, 24 }, frames.partOffsets );
		assertArrayEquals( new byte[] { 2 }, frames.groupIds );
		assertArrayEquals( new byte[] { 5, 6, 7, 8 }, frames.groupData[0] );
		assertArrayEquals( new byte[] { 9 }, frames.groupExtra );
		assertArrayEquals( new short[] { 0, -1, -2, -3, -4, -5, -6, -7 }, frames.rects );
	}
	
	@Test(expected = EOFException.class)
	public void shortStreamFails() throws Exception
	{
		new SpriteFrames().load( bankStream( false ), 1 );
	}
	
	/** Clears the back buffer, draws the part with the given flags and returns the drawn box, or null when
	 * nothing was clipped and drawn. */
	static final int[] draw( int flags, int x, int y, boolean v, boolean h )
	{
		GameCanvas.bufferGraphics.setClip( 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT );
		GameCanvas.bufferGraphics.setColor( 0 );
		GameCanvas.bufferGraphics.fillRect( 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT );
		// The flags go in the top two bits of byte 1, and bytes 2 and 3 give an offset of 5, 3
		// from the draw point.
		bank.partData = new byte[] { 0, ( byte )( flags << 6 ), 5, 3 };
		// Reset so the result can tell a part cut at the edge from one never drawn.
		SpriteFrames.clipped = false;
		bank.drawPart( 0, 0, x, y, v, h );
		
		int[] pixels = DevilHunterTest.bufferPixels();
		int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
		for( int i = 0; i < pixels.length; i++ )
		if( pixels[i] == DevilHunterTest.PLACEHOLDER )
		{
			box[0] = Math.min( box[0], i % GameCanvas.SCREEN_WIDTH );
			box[1] = Math.min( box[1], i / GameCanvas.SCREEN_WIDTH );
			box[2] = Math.max( box[2], i % GameCanvas.SCREEN_WIDTH + 1 );
			box[3] = Math.max( box[3], i / GameCanvas.SCREEN_WIDTH + 1 );
		}
		return box[2] < 0 && !SpriteFrames.clipped ? null : box;
	}
	
	@Test
	public void drawsPartAtOffsetAndMirrors()
	{
		// With no flags, (20 + 5, 30 + 3) gives 25..29 × 33..35. Mirroring x gives 20 − 5 − 4 =
		// 11, and mirroring y gives 30 − 3 − 2 = 25. Flag 2 moves x back by the width to 21, flag
		// 1 moves y back by the height to 31, and flag 3 with both mirrors moves them forward to
		// 15 and 27.
		assertArrayEquals( new int[] { 25, 33, 29, 35 }, draw( 0, 20, 30, false, false ) );
		assertArrayEquals( new int[] { 11, 33, 15, 35 }, draw( 0, 20, 30, true, false ) );
		assertArrayEquals( new int[] { 25, 25, 29, 27 }, draw( 0, 20, 30, false, true ) );
		assertArrayEquals( new int[] { 21, 33, 25, 35 }, draw( 2, 20, 30, false, false ) );
		assertArrayEquals( new int[] { 25, 31, 29, 33 }, draw( 1, 20, 30, false, false ) );
		assertArrayEquals( new int[] { 15, 27, 19, 29 }, draw( 3, 20, 30, true, true ) );
	}
	
	@Test
	public void cutsAtScreenEdges()
	{
		// The part would span 173..177 × 206..208, so only its 3 by 2 on-screen corner is drawn.
		assertArrayEquals( new int[] { 173, 206, 176, 208 }, draw( 0, 168, 203, false, false ) );
		// Parts starting at x 176, at y 208, or ending at x −1 lie wholly off screen and draw
		// nothing.
		assertNull( draw( 0, 171, 30, false, false ) );
		assertNull( draw( 0, 20, 205, false, false ) );
		assertNull( draw( 0, -10, 30, false, false ) );
	}
}
