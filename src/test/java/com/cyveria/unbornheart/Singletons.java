/*
 * Closes the database DatabaseHandler holds, then nulls the mSingleton field of DatabaseHandler,
 * OrderInfo, ProductInfo and CountryList by reflection. The next getInstance call then builds each
 * of them afresh for the current application.
 */
package com.cyveria.unbornheart;

import com.cyveria.unbornheart.data.CountryList;
import com.cyveria.unbornheart.data.DatabaseHandler;
import com.cyveria.unbornheart.data.OrderInfo;
import com.cyveria.unbornheart.data.ProductInfo;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for each test while the app's singletons live on in the
 * JVM; a test that uses them starts with reset().
 */
public class Singletons {
    public static void reset() throws Exception {
        Field database = DatabaseHandler.class.getDeclaredField("mDatabase");
        database.setAccessible(true);
        // The open database is reached through the current instance, so it must be closed before
        // that instance is dropped, or the handle stays open.
        if (database.get(DatabaseHandler.getInstance()) != null) {
            ((android.database.sqlite.SQLiteDatabase) database.get(DatabaseHandler.getInstance())).close();
        }
        for (Class<?> c : new Class<?>[] {DatabaseHandler.class, OrderInfo.class, ProductInfo.class, CountryList.class}) {
            Field f = c.getDeclaredField("mSingleton");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
