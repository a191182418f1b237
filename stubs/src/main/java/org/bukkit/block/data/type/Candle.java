// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Candle extends BlockData {
    private int candles = 1;
    private boolean lit;

    public Candle(Material material) {
        super(material);
    }

    /**
     * No 1-to-4 check here, unlike Paper's candle data.
     */
    public void setCandles(int candles) {
        this.candles = candles;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }

    @Override
    public String toString() {
        return super.toString() + "[candles=" + candles + ",lit=" + lit + "]";
    }
}
