/**
 * Calls GameCanvas.tick, then sleeps 250 ms, until another thread clears running; interrupts are
 * ignored and stopped is set false on exit.
 */
final class TickLoop implements Runnable
{
    public boolean running;
    boolean stopped;
    
    private TickLoop()
    {
    }
    
    public TickLoop( GameCanvas canvas )
    {
    }
    
    public final void run()
    {
	running = true;
	
	while ( running )
	{
	    GameCanvas.tick();
	    
	    try
	    {
		Thread.sleep( 250L );
	    }
	    catch ( InterruptedException e )
	    {
	    }
	    catch ( Exception e )
	    {
	    }
	}
	
	stopped = false;
    }
}
