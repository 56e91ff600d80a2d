// Stand-in for Palladium (net.threetag.palladium.power.energybar.EnergyBarConfiguration): needed by the Palladium stand-in.
package net.threetag.palladium.power.energybar;

public class EnergyBarConfiguration {
    private final String name;
    private final int maxValue;
    private final int autoIncrease;
    private final int autoIncreaseInterval;

    public EnergyBarConfiguration(String name, int maxValue, int autoIncrease, int autoIncreaseInterval) {
        this.name = name;
        this.maxValue = maxValue;
        this.autoIncrease = autoIncrease;
        this.autoIncreaseInterval = Math.max(1, autoIncreaseInterval);
    }

    public String getName() {
        return this.name;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getAutoIncrease() {
        return this.autoIncrease;
    }

    public int getAutoIncreaseInterval() {
        return this.autoIncreaseInterval;
    }
}
