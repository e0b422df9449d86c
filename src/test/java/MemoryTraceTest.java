/*
 * Redirects System.out while trace calls run and matches the exact printed lines. It also checks
 * that a begin/end allocation trace pair raises the nesting depth by one and then restores it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MemoryTraceTest
{
	static final String captured( Runnable traces )
	{
		// The finally block restores stdout even when an assertion inside the Runnable fails.
		PrintStream original = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut( new PrintStream( bytes, true ) );
		try
		{
			traces.run();
		}
		finally
		{
			System.setOut( original );
		}
		return bytes.toString();
	}
	
	@Test
	public void pairedAllocTracePrintsAllocedAndRestoresDepth()
	{
		// Depth is compared with its starting value rather than zero, since other code, such as
		// GameCanvas.init, also traces.
		int depth = MemoryTrace.traceDepth;
		String out = captured( () ->
		{
			MemoryTrace.traceMemoryAlloc( "load", true );
			assertEquals( depth + 1, MemoryTrace.traceDepth );
			MemoryTrace.traceMemoryAlloc( "load", false );
		} );
		assertEquals( depth, MemoryTrace.traceDepth );
		// The allocated amount may come out negative, so the pattern allows a minus sign.
		assertTrue( out, out.matches( "Trace memory \\(\\d+\\) > load\\R"
			+ "Trace memory \\(\\d+\\) > load  \\*\\*\\*  Memory alloced: -?\\d+ \\*\\*\\* \\R" ) );
	}
	
	@Test
	public void tracesPrintFreeMemoryAndMessage()
	{
		String out = captured( () ->
		{
			MemoryTrace.logException( new Exception( "boom" ) );
			MemoryTrace.printTrace( "printed" );
			MemoryTrace.logTrace( "logged" );
		} );
		assertTrue( out, out.matches( "Trace memory \\(\\d+\\) >    !!! boom\\R"
			+ "Trace memory \\(\\d+\\) > printed\\R"
			+ "Trace memory \\(\\d+\\) > logged\\R" ) );
	}
}
