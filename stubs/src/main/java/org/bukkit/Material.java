// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Candle;
import org.bukkit.block.data.type.WallSign;

/**
 * Lists only a few of Paper's materials, each with a solid flag fixed per constant.
 */
public enum Material {
    STONE(true), GRASS_BLOCK(true), DIRT(true), PODZOL(true), COARSE_DIRT(true), ROOTED_DIRT(true),
    MYCELIUM(true), MOSS_BLOCK(true), SAND(true), RED_SAND(true), GRAVEL(true), SNOW_BLOCK(true),
    OAK_LEAVES(true), MOSSY_STONE_BRICKS(true), MOSSY_STONE_BRICK_SLAB(true),
    AIR, WATER, SHORT_GRASS, DARK_OAK_WALL_SIGN, CANDLE,
    BONE, GOLD_NUGGET, EMERALD, NAME_TAG, DIAMOND, TOTEM_OF_UNDYING, ROTTEN_FLESH, STRING, GUNPOWDER, REDSTONE;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return switch (this) {
            case CANDLE -> new Candle(this);
            case DARK_OAK_WALL_SIGN -> new WallSign(this);
            default -> new BlockData(this);
        };
    }
}
