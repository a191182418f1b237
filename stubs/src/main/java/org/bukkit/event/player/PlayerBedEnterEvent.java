// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    public PlayerBedEnterEvent(Player player) {
        super(player);
    }
}
