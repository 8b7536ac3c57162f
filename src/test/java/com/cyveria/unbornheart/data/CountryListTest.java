package com.cyveria.unbornheart.data;

import static org.junit.Assert.assertEquals;

import com.cyveria.unbornheart.Singletons;
import com.cyveria.unbornheart.UHApplication;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.OmsServer;

@RunWith(RobolectricTestRunner.class)
public class CountryListTest {
    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    @Test
    public void zoneLookupAndDefaultCountry() {
        CountryList list = CountryList.getInstance();
        assertEquals("EU", list.getZone("DE"));
        assertEquals("INTL", list.getZone("JP"));
        // An unknown code is shown as the United States and ships like it.
        assertEquals("", list.getCountryName("XX"));
        assertEquals("US", list.getZone("XX"));
        // Locale.setDefault is JVM-wide, so the old value is restored in finally; otherwise later
        // tests would run under Germany or en_AQ.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("Germany", list.getDefaultCountry());
            // A locale whose country the test expects to be missing falls back to United States,
            // like the unknown code above.
            Locale.setDefault(new Locale("en", "AQ"));
            assertEquals("United States", list.getDefaultCountry());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void newerListFromOmsIsTakenAndKept() throws Exception {
        // The server is started and stopped at once, so its URL names a closed port and this
        // failed update must leave version 1.
        OmsServer server = OmsServer.start();
        server.stop();
        setOmsUrl(server.url());
        CountryList.getInstance().updateFromOMS();
        assertEquals(1, CountryList.getInstance().version());

        server = OmsServer.start();
        try {
            setOmsUrl(server.url());
            CountryList.getInstance().updateFromOMS();
        } finally {
            server.stop();
        }
        assertEquals(2, CountryList.getInstance().version());
        // The test expects the fetched list, version and names alike, to survive the reset.
        Singletons.reset();
        assertEquals(2, CountryList.getInstance().version());
        assertEquals("Iceland", CountryList.getInstance().getCountryName("IS"));
    }

    /**
     * commit writes synchronously, so the URL is stored before the next updateFromOMS call.
     */
    private static void setOmsUrl(String url) {
        UHApplication.getInstance().getSharedPreferences("unbornheart", 0).edit()
                .putString(Common.PREFERENCE_KEY_OMS_URL, url).commit();
    }
}
