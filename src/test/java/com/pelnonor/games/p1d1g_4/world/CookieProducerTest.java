/*
 * Checks CookieProducer's rates and display strings after two units and then two upgrades are
 * added, and the price strings set by the constructor.
 */
package com.pelnonor.games.p1d1g_4.world;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CookieProducerTest {
    @Test
    public void buyingAndUpgradingRaiseTheRateAndItsStrings() {
        CookieProducer producer = new CookieProducer("lemonade stand", 0.5, 100, 2.5);
        // No units yet, so the total is 0 whatever the base rate.
        assertEquals("0.0", producer.createsTotalPerSecondString);

        // Two units at base 0.5 give 1.0 in all.
        producer.addCount(2);
        assertEquals(1.0, producer.getTotalCreatesPerSecond(), 1e-9);
        assertEquals("0.5", producer.createsPerSecondString);
        assertEquals("1.0", producer.createsTotalPerSecondString);

        // Each upgrade adds the base rate once more to every unit.
        producer.addUpgradeCount(2);
        assertEquals(3.0, producer.getTotalCreatesPerSecond(), 1e-9);
        assertEquals("1.5", producer.createsPerSecondString);
        assertEquals("3.0", producer.createsTotalPerSecondString);

        assertEquals("100.0 $", producer.priceString);
        assertEquals("2.5 $", producer.upgradePriceString);
    }
}
