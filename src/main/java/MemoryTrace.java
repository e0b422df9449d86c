/**
 * Prints the free heap after forcing garbage collection, then a message. traceMemoryAlloc works in
 * pairs: a true call stores the free amount at traceDepth in memorySamples and raises the depth,
 * and the matching false call lowers it and reports the stored reading minus current free memory,
 * so pairs nest like a stack starting at slot 15 of 31.
 */
public final class MemoryTrace 
{
	public static int traceDepth = 15;
	public static long[] memorySamples = new long[31]; 

	public static final void logException( Exception ex )
	{
		printTrace("   !!! " + ex.getMessage());
	}
	
	public static final void printTrace( String traceMsg )
	{
		long free;
		System.gc();
		free= Runtime.getRuntime().freeMemory();
		System.out.print("Trace memory (" + free + ") > " );
		System.out.println(traceMsg);
	}
	
	public static final void traceMemoryAlloc( String traceMsg , boolean beforeSuspect )
	{
		long free;
		long consumed = 0;
		
		System.gc();
		free= Runtime.getRuntime().freeMemory();

		if( beforeSuspect )
		{
			memorySamples[traceDepth] = free;
			traceDepth++;
		}
		else
		{
			traceDepth--;
			consumed = memorySamples[traceDepth] - free;
		}
		
		System.out.print("Trace memory (" + free + ") > " );
		System.out.print(traceMsg);
		
		if( !beforeSuspect ) System.out.print("  ***  Memory alloced: " + 
												consumed + " *** " );
		
		System.out.println("");
	}
	
	public static final void logTrace( String traceMsg )
	{
		long free;
		System.gc();
		free = Runtime.getRuntime().freeMemory();
		System.out.print("Trace memory (" + free + ") > " );
		System.out.println(traceMsg);
	}
	
}
