/*
 * Plain JVM tests of three small models: the moving average's window and seeding, crash reporting
 * following the iwoc.debug system property, and the single shared cloud information container.
 */
package com.garvefen.iwoc.models;

import com.garvefen.iwoc.http.cloud.models.CloudInformationContainer;
import com.garvefen.iwoc.http.crashlytics.CrashlyticsLog;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SmallModelsTest {

    /**
     * Clears iwoc.debug after each test so a debug setting does not carry into later tests in the
     * same JVM.
     */
    @After
    public void releaseBuild() {
        System.clearProperty("iwoc.debug");
    }

    @Test
    public void movingAverageForgetsTheOldestSample() {
        MovingAverage average = new MovingAverage(3);
        average.add(1);
        average.add(2);
        assertEquals(1.5, average.getAverage(), 0);
        average.add(3);
        average.add(4);
        // Window of 3: after 1, 2, 3 and 4 only 2, 3 and 4 remain, averaging 3.
        assertEquals(3.0, average.getAverage(), 0);

        // Seeding with -90 fills the window with it, so adding -60 gives (-90 - 90 - 60) / 3 =
        // -80.
        average.setAverage(-90);
        average.add(-60);
        assertEquals(-80.0, average.getAverage(), 0);
    }

    @Test
    public void crashReportsAreOnOnlyOutsideDebugBuilds() {
        assertTrue(CrashlyticsLog.isFabricEnabled());
        System.setProperty("iwoc.debug", "true");
        assertFalse(CrashlyticsLog.isFabricEnabled());
    }

    @Test
    public void cloudInformationIsOneSharedContainer() {
        assertSame(CloudInformationContainer.getInstance(), CloudInformationContainer.getInstance());
        assertNotNull(CloudInformationContainer.getInstance().getBASAuthInfo());
    }
}
