/*
 * Models one kind of producer: a name, a base rate, fixed purchase and upgrade prices, and the
 * counts of units and upgrades owned. The rate per unit is the base rate times one plus the
 * upgrade count, and the total is that times the unit count. Both counts change only through
 * setters, which refresh the two rate strings so the public display fields stay in step. The price
 * strings are formatted once in the constructor, as no method of the class changes a price.
 */
package com.pelnonor.games.p1d1g_4.world;

public class CookieProducer {
    private String name;
    private double createsPerSecond;
    private double price;
    private double upgradePrice;
    private long count;
    private long upgradeCount;

    /**
     * Display strings, kept current whenever a count changes; the rates hold the number alone
     */
    public String priceString;
    public String upgradePriceString;
    public String createsPerSecondString;
    public String createsTotalPerSecondString;

    public CookieProducer(String name, double createsPerSecond, double price, double upgradePrice) {
        this.name = name;
        this.createsPerSecond = createsPerSecond;
        this.price = price;
        this.upgradePrice = upgradePrice;
        // One decimal and a dollar sign: 100 gives "100.0 $".
        priceString = String.format("%.1f $", price);
        upgradePriceString = String.format("%.1f $", upgradePrice);
        updateStrings();
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
        updateStrings();
    }

    public void addCount(long amount) {
        setCount(count + amount);
    }

    public long getUpgradeCount() {
        return upgradeCount;
    }

    public void setUpgradeCount(long upgradeCount) {
        this.upgradeCount = upgradeCount;
        updateStrings();
    }

    public void addUpgradeCount(long amount) {
        setUpgradeCount(upgradeCount + amount);
    }

    public double getPrice() {
        return price;
    }

    public double getUpgradePrice() {
        return upgradePrice;
    }

    public double getTotalCreatesPerSecond() {
        // Two units at 1.5 each give 3.0.
        return getUnitCreatesPerSecond() * count;
    }

    /**
     * Each upgrade adds the base rate once more to every unit, e.g. base 0.5 with 2 upgrades
     * gives 1.5 a unit.
     */
    private double getUnitCreatesPerSecond() {
        return createsPerSecond * (1 + upgradeCount);
    }

    private void updateStrings() {
        createsPerSecondString = String.format("%.1f", getUnitCreatesPerSecond());
        createsTotalPerSecondString = String.format("%.1f", getTotalCreatesPerSecond());
    }
}
