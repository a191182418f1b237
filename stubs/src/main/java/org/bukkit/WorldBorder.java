// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit;

public class WorldBorder {
    private Location center;
    private double size = 59999968;
    private int warningDistance = 5;

    public Location getCenter() {
        return center.clone();
    }

    public void setCenter(Location center) {
        this.center = center.clone();
    }

    public double getSize() {
        return size;
    }

    /**
     * Any size is kept, where Paper rejects sizes outside its range.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public void setWarningDistance(int distance) {
        this.warningDistance = distance;
    }

    @Override
    public String toString() {
        return "center " + center.getX() + " " + center.getZ() + " size " + size + " warning " + warningDistance;
    }
}
