/**
 * Runs construct() on a thread of its own; finished() waits until it has returned and get() then
 * gives what it returned.
 */
public abstract class SwingWorker
{
    private Object value;

    private Thread thread = new Thread()
    {
        public void run()
        {
            value = construct();
        }
    };

    public abstract Object construct();

    public void start()
    {
        thread.start();
    }

    public void finished()
    {
        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt flag for the caller; the thread may still run, so get() can then
            // give null.
            Thread.currentThread().interrupt();
        }
    }

    public Object get()
    {
        return value;
    }
}
