/**
 * Static table of up to 100 registered actors kept in draw order, with indexLinks mapping each
 * actor's 1-based index to its current 1-based slot. Actor.obtain fills slots, sortActor moves one
 * actor into place through swapActors, which keeps the links in step, and collideAll prunes a
 * separate active list.
 */
public final class ActorRegistry
{
    static int capacity;
    static Actor[] actors;
    static boolean[] used;
    static int maxIndex;
    static Actor[] active;
    static int activeCount;
    static Actor[] removed;
    static int removedCount;
    public static short[] indexLinks;
    
    
    /**
     * A nonzero checkCollision result drops the actor by moving the last active one into its
     * place; i steps back so that actor is checked too. Result 1 also appends it to removed.
     */
    static void collideAll( int x, int y, int width, int height, int originY, int limitX )
    {
	int i = 0;
	
	for ( int result ; i < activeCount; ++i )
	{
	    if ( ( result = active[i].checkCollision( x, y, width, height, -1, -1 ) ) != 0 )
	    {
		if ( result == 1 )
		{
		    removed[removedCount] = active[i];
		    removedCount++;
		}
		
		active[i] = active[activeCount - 1];
		activeCount--;
		i--;
	    }
	}
    }
    
    
    
    
    public ActorRegistry()
    {
	if ( actors == null )
	{
	    indexLinks = new short[capacity = 100];
	    actors = new Actor[capacity];
	    used = new boolean[capacity];
	}
    }
    
    // bubbles the actor into draw order: by depth, then row, then column
    public static void sortActor( Actor actor )
    {
	// Only this actor moves, so the rest must already be ordered. Within one depth, higher
	// absolute rows (tileY * 22 + subY) come first, e.g. 50 before 30, and equal rows go by rising
	// column.
	int slot = indexLinks[actor.index - 1] - 1;
	byte depth = actors[slot].depth;
	
	while ( slot > 0 && actors[slot - 1].depth > depth )
	{
	    swapActors( slot, slot - 1 );
	    slot--;
	}
	
	
	while ( slot < maxIndex && depth > actors[slot + 1].depth )
	{
	    swapActors( slot, slot + 1 );
	    slot++;
	}
	
	int absY = actors[slot].tileY * 22 + actors[slot].subY;
	
	while ( slot > 0 && actors[slot - 1].depth == depth && absY > actors[slot - 1].tileY * 22 + actors[slot - 1].subY )
	{
	    swapActors( slot, slot - 1 );
	    slot--;
	}
	
        
	while ( slot < maxIndex && actors[slot + 1].depth == depth && absY < actors[slot + 1].tileY * 22 + actors[slot + 1].subY )
	{
	    swapActors( slot, slot + 1 );
	    slot++;
	}
	
	int absX = actors[slot].tileX * 22 + actors[slot].subX;

	while ( slot > 0 && actors[slot - 1].depth == depth && ( actors[slot - 1].tileY * 22 + actors[slot - 1].subY ) == absY && absX < actors[slot - 1].tileX * 22 + actors[slot - 1].subX )
	{
	    swapActors( slot, slot - 1 );
	    slot--;
	}
	
	
	while ( slot < maxIndex && actors[slot + 1].depth == depth && ( actors[slot + 1].tileY * 22 + actors[slot + 1].subY ) == absY && absX > actors[slot + 1].tileX * 22 + actors[slot + 1].subX )
	{
	    swapActors( slot, slot + 1 );
	    slot++;
	}
    }
    
    private static boolean swapActors( int indexA, int indexB )
    {
	// Out-of-range slots change nothing and give false.
	if ( ( indexA < 0 || indexA > maxIndex ) || ( indexB < 0 || indexB > maxIndex ) )
	{
	    return false;
	}
	else
	{
	    Actor actor[] = new Actor[1];
	    indexLinks[actors[indexA].index - 1] = (short)( indexB + 1 );
	    indexLinks[actors[indexB].index - 1] = (short)( indexA + 1 );
	    actor[0] = actors[indexA];
	    actors[indexA] = actors[indexB];
	    actors[indexB] = actor[0];
	    return true;
	}
    }
    
    
    
    public static Actor getActor( int index )
    {
	// 0 yields null; other values read slot index - 1 directly, not through indexLinks.
	if ( index == 0 )
	{
	    return null;
	}
	else
	{
	    return actors[index - 1];
	}
    }
    
}
