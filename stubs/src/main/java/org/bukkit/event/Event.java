// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Only events that are Cancellable are ever cancelled. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
