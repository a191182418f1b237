// Stand-in for the Paper server API, written for Spooky; not Paper.
package org.bukkit.entity;

public class ExperienceOrb extends Entity {
    private int experience;

    public void setExperience(int experience) {
        this.experience = experience;
    }

    @Override
    public String toString() {
        return super.toString() + " xp " + experience;
    }
}
