package unnamed;

import javax.microedition.media.Player;

/**
 * Plays one Player at a time on its own thread; play hands a new Player over under lock and the
 * thread swaps it in.
 */
final public class AudioPlayer implements Runnable
{
    private boolean stopRequested;
    private Player  current;
    private Player  pending;
    private Object lock;

    public AudioPlayer(Player player)
    {
        stopRequested = false;
        current = null;
        pending = null;
        lock = new Object();
        pending = player;
        try
        {
            new Thread(this).start();
        }
        catch(Exception e)
        {
            System.out.println("Can't start audio player thread: " + e.getMessage());
        }
    }

    /**
     * Synchronizing on lock and notifying wakes run to take the pending player; current may still
     * be null on the first call, in which case the stop throws and is only logged.
     */
    public final void play(Player player)
    {
        synchronized(lock)
        {
            try
            {
                current.stop();
                player.setMediaTime(0L);
            }
            catch(Exception e)
            {
                System.out.println("Player stopping exception: " + e.getMessage());
            }
            // A null player here only wakes the thread without starting anything, which is how
            // shutdown ends the loop.
            pending = player;
            lock.notify();
        }
    }

    /**
     * Holds this object's monitor so wait(50) is legal; the pause gives the old player time to
     * stop before the next one starts.
     */
    private synchronized void stopPlayer()
    {
        if(isPlaying())
        try
        {
            current.stop();
            wait(50L);
        }
        catch(Exception e)
        {
            System.out.println("Player stopping exception: " + e.getMessage());
        }
    }

    /**
     * Sets the flag before waking the thread so the loop test sees it and exits. It takes only
     * lock, through play, never this object's monitor, which the thread takes inside lock.
     */
    public final void shutdown()
    {
        stopRequested = true;
        play(null);
    }

    private boolean isPlaying()
    {
        boolean flag = false;
        if(current != null)
            flag = current.getState() == Player.STARTED;
            return flag;
    }

    public final void run()
    {
        // Each pass starts any pending player, then sleeps until play or shutdown notifies lock.
        while(!stopRequested)
            synchronized(lock)
            {
                if(pending != null)
                {
                    stopPlayer();
                    current = pending;
                    pending = null;
                    try
                    {
                        current.start();
                    }
                    catch(Exception e)
                    {
                        System.out.println("Player starting exception: " + e.getMessage());
                    }
                }
                try
                {
                    // A shutdown that came between the loop test and this block has already
                    // notified, so the thread must not wait for it.
                    if(!stopRequested)
                        lock.wait();
                }
                catch(InterruptedException ie) { }
            }

            // After the loop, the last player is stopped and both references are dropped.
            stopPlayer();
            current = null;
            pending = null;
    }
}
