/*
 * Reads a sprite description from a stream into tables of frame rectangles, per-group part lists,
 * per-group byte arrays and rectangles, then draws one group's parts from the sprite image. load
 * must run before drawPart, and image must hold the sheet; drawPart decodes each part's frame and
 * transform bits, applies its offset and flips, clips to the screen and draws into the shared
 * buffer graphics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
	public short[] 	partStart, frameOffsets;
	public byte[] 		partCounts;
	public short[]	 	partOffsets;
	public byte[]	 	groupIds;
	public byte[]		groupExtra;
	public byte[]		partData;
	public byte[][] 	groupData;
	public short[]		rects;
	public Image image;
	public static int[] 		tmpInts;
	public static long[]		tmpLongs;
	public int version;
	public boolean compact;
	
	public final void load( DataInputStream stream , int assetCount ) throws Exception
	{
		int count;
		int offsetWidth;
		int partIndex = 0;
		
		byte flags;
		byte partCount;
	
		version = GameCanvas.readInt( stream );
		partIndex = GameCanvas.readUnsignedShort( stream );
		count   = GameCanvas.readUnsignedShort( stream );
		
		// Four shorts per frame, which drawPart reads as source x, y, width and height in the
		// image.
		frameOffsets = new short[count * 4];
		
		compact = false;
		
		offsetWidth = compact ? 2 : 4;
		
		for( int i=0; i<count; i++ )
		for( int j=0; j<offsetWidth; j++ )
		{
			int offset = i * offsetWidth + j;
			frameOffsets[offset] = GameCanvas.readShort( stream );
		}
		
		count = GameCanvas.readUnsignedShort( stream );
		
		partOffsets = new short[count * 8];
		partCounts  = new byte[count];
		partStart   = new short[count];
		partIndex   = 0;
		
		count = GameCanvas.readUnsignedShort( stream );
		// Four bytes per part: the frame index low byte, a byte holding six high index bits under
		// two transform bits, then signed x and y offsets.
		partData    = new byte[count << 2];
		
		for( int i=0; i<partCounts.length; i++ )
		{
			flags   = GameCanvas.readByte( stream );
			partCount = GameCanvas.readByte( stream );
			
			partCounts[i] = partCount;
			partStart[i]  = ( short ) partIndex;
			// Byte position of this group's first part, e.g. a group starting at part 3 begins at
			// byte 12.
			int partOffset = partIndex << 2;
			
			// the running part index wraps like a short
			partIndex = ( short )( partIndex + partCount );
			
			for ( int remaining = partCount << 2;--remaining >=0; )
			partData[partOffset++] = GameCanvas.readByte( stream );
	
			// Bit 7 marks four bytes for slots 0 to 3 of the group's eight partOffsets entries,
			// bit 6 marks slots 4 to 7; absent slots stay zero.
			if( ( flags & 128 ) != 0 )
			{
				partOffsets[i * 8]     = GameCanvas.readByte( stream );
				partOffsets[i * 8 + 1] = GameCanvas.readByte( stream );
				partOffsets[i * 8 + 2] = GameCanvas.readByte( stream );
				partOffsets[i * 8 + 3] = GameCanvas.readByte( stream );
			}
			if( ( flags & 64 ) != 0 )
			{
				partOffsets[i * 8 + 4] = GameCanvas.readByte( stream );
				partOffsets[i * 8 + 5] = GameCanvas.readByte( stream );
				partOffsets[i * 8 + 6] = GameCanvas.readByte( stream );
				partOffsets[i * 8 + 7] = GameCanvas.readByte( stream );
			}
		}
		
		count = GameCanvas.readUnsignedShort( stream );
		groupIds = new byte[count];
		groupData = new byte[count][];
		groupExtra = new byte[count];
		
		for( int i = 0; i < count; i++ )
		{
			flags = GameCanvas.readByte( stream );
			groupIds[i] = flags;
			// The leading byte counts byte pairs, so 3 reads six bytes, and one extra byte follows
			// per group.
			groupData[i] = new byte[flags * 2];
			GameCanvas.readBytes( stream, groupData[i], 0, flags * 2 );
			
			groupExtra[i] = GameCanvas.readByte( stream );
		}
		
		count = GameCanvas.readByte( stream );
		// The stored count is one less than the number of rectangles, so 0 still reads one
		// rectangle of four shorts.
		count++;
		
		rects = new short[count * 4];
		
		for( int i = 0; i < count; i++ )
		{
			rects[i * 4 + 0] = GameCanvas.readShort( stream );
	        rects[i * 4 + 1] = GameCanvas.readShort( stream );
	        rects[i * 4 + 2] = GameCanvas.readShort( stream );
	        rects[i * 4 + 3] = GameCanvas.readShort( stream );
		}
	}
	
	public static boolean clipped = false;
	
	public final void drawPart( int p , int group , int x, int y, boolean flipX, boolean flipY )
	{
		int baseX, baseY;
		int partFrameEnd;
		short x0, y0, w, h;
		int partByte, frameEntry, transform;
		int right, bottom;
		int partFrameStart;
		
		baseX = x;
		baseY = y;
		
		// The group's parts span partCounts times 4 bytes from partStart times 4; start 3 with 2
		// parts covers bytes 12 to 19.
		partFrameStart	= partStart[group] << 2;
		partFrameEnd	= partFrameStart + (partCounts[group] << 2);
		for( partByte = partFrameStart ;partByte < partFrameEnd; partByte += 4 )
		{
			transform = ( partData[partByte+1] & 255 ) >> 6;
			if(compact)
			{
				frameEntry = (partData[partByte] & 255) + ((partData[partByte+1] & 63) << 8) << 1;
				
				x0 = 0;
				y0 = 0;
				w = frameOffsets[frameEntry];
				h = frameOffsets[frameEntry + 1];
			}
			else
			{
				// The 14-bit frame index scaled by four shorts per frame; bytes 5 and 65 give
				// transform 1 and index 5 plus 256, so entry 1044.
				frameEntry = (partData[partByte] & 255) + ((partData[partByte+1] & 63) << 8) << 2;
				
				x0 = frameOffsets[frameEntry];
				y0 = frameOffsets[frameEntry + 1];
				w = frameOffsets[frameEntry + 2];
				h = frameOffsets[frameEntry + 3];
			}
			
			x = baseX;
			y = baseY;
			
			// flipX toggles flag bit 2 and negates the signed x offset; flipY does the same with bit 1
			// and the y offset.
			if( flipX )
			{
				transform ^= 2;
				x = x - partData[partByte + 2];
			}
			else
			{
				x += partData[partByte + 2];
			}
			
			if( flipY )
			{
				transform ^= 1;
				y = y - partData[partByte + 3];
			}
			else
			{
				y += partData[partByte + 3];
			}
			
			// A mirrored axis moves the anchor back by the frame size, so the part extends left or
			// up from its offset point.
			if( (transform & 2) != 0 )
			x -= w;
			if( (transform & 1) != 0 ) 
			y -= h;
			
			right = x + w;
			bottom = y + h;
			
			if (right > GameCanvas.SCREEN_WIDTH) right = GameCanvas.SCREEN_WIDTH;
			if (bottom > GameCanvas.SCREEN_HEIGHT) bottom = GameCanvas.SCREEN_HEIGHT;
			
			// Skips parts wholly off the left or top edge, or with no width or height after
			// clamping; x past SCREEN_WIDTH makes right minus x negative.
			if (right > 0 && bottom > 0)
				if (right - x > 0 && bottom - y > 0)
				{
					GameCanvas.bufferGraphics.setClip( x, y, right - x, bottom - y );
					clipped = true;
					GameCanvas.drawRegion(GameCanvas.renderTarget, image ,x0, y0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT, GameCanvas.bufferGraphics);
				}
		}
	}
}
