/*
 * Holds shared state for a worker that sends and receives command packets: a nesting level, a lock
 * with its name and timeout, a session, an optional packet handler and an index. Subclasses supply
 * send and receive, while initialize sets the timeout and lock name and prepares the lock, and
 * reset puts those three back to their defaults. Status results are longs, where a non-negative
 * value means success and -18 marks a null argument.
 */
package com.a.config;

import com.obmeren.core.ChannelPacking;
import com.obmeren.core.LongChecks;
import com.obmeren.core.Metrics;

abstract class BaseWorker
{
    protected int level = 0;
    protected String key;

    protected String lockName = null;

    protected Metrics session;
    protected Handler2 handler = null;

    /**
     * Starts at the ChannelPacking.flagsA default, which reset restores.
     */
    protected long timeout = ChannelPacking.flagsA;

    protected Sync.ResourceLock lock = new Sync.ResourceLock();
    protected int index = 0;

    public BaseWorker()
    {
    }

    /**
     * Called by initialize when any step fails; it always returns 0.
     */
    public long reset()
    {
        this.timeout = ChannelPacking.flagsA;
        this.lockName = null;
        this.lock.reset();
        return 0;
    }

    public abstract long send(CommandPacket command, int lock, Protocol.Request request, CommandPacket[] response);

    /**
     * Returns -18 without writing when the logger is null; otherwise it writes the key and returns
     * 0.
     */
    public long writeKeyTo(Protocol.Logger m_TempLogger)
    {
        long status = 0;

        if (m_TempLogger == null)
        {
            status = -18;
        }

        if (LongChecks.isNonNegative(status))
        {
            m_TempLogger.write(this.key);
        }
        return status;
    }

    /**
     * A null layer name gives -18. Otherwise the timeout and name are stored before the lock is
     * initialized, so a negative lock result can still be undone by reset and no half-set state
     * remains.
     */
    public long initialize(String m_LayerName, long m_Timeout)
    {
        long status = 0;

        if (m_LayerName == null)
        {
            status = -18;
        }

        if (LongChecks.isNonNegative(status))
        {
            this.timeout = m_Timeout;
            this.lockName = m_LayerName;

            // The lock's result becomes this call's status, so a lock failure reaches the caller.
            status = DebugLog.report((lock.initialize()), "m_Lock.Initialize()");
        }

        if (!LongChecks.isNonNegative(status))
        {
            this.reset();
        }
        return status;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setSession(Metrics session)
    {
        this.session = session;
    }

    /**
     * With no handler set, the packet is dropped without notice.
     */
    public void handle(CommandPacket commandPacket)
    {
        if (this.handler != null)
        {
            this.handler.handle(commandPacket);
        }
    }

    public void setHandler(Handler2 handler)
    {
        this.handler = handler;
    }

    public abstract long receive(CommandPacket command, int lock, Protocol.Request request, CommandPacket[] response);

    public void setIndex(int index)
    {
        this.index = index;
    }

    public boolean isReady()
    {
        return true;
    }

    /**
     * Goes through getLevel and setLevel rather than the field, so subclass overrides of those
     * accessors take part; for example, level 2 becomes 3.
     */
    public long increment()
    {
        this.setLevel(this.getLevel() + 1);
        return 0;
    }

    public long decrement()
    {
        this.setLevel(this.getLevel() - 1);
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Getters
    ////////////////////////////////////////////////////////////////////////////////
    public int getLevel()
    {
        return this.level;
    }

    public Handler2 getHandler()
    {
        return this.handler;
    }

    public String getLockName()
    {
        return this.lockName;
    }

    public long getTimeout()
    {
        return this.timeout;
    }

    public String getKey()
    {
        return this.key;
    }

    public int getIndex()
    {
        return this.index;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Functions
    ///////////////////////////////////////////////////////////////////////////////
    public long acquire()
    {
        long status;

        // The lock's status is passed through DebugLog.report with a label naming the call, then
        // returned unchanged.
        status = DebugLog.report((lock.lock()), "m_Lock.Lock()");
        return status;
    }


    public long release()
    {
        long status;

        status = DebugLog.report((lock.unlock()), "m_Lock.Unlock()");
        return status;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Getters
    ////////////////////////////////////////////////////////////////////////////////
    public Metrics getSession()
    {
        return this.session;
    }

    public CommandPacket currentPacket()
    {
        // Null when no handler is attached.
        return this.handler != null ? this.handler.currentPacket() : null;
    }
}
