/*
 * Checks AnalyticsDatabase in a Robolectric app. Eight threads save 200 rows at the same time, and
 * the test then checks the returned ids, the total count, the oldest-first query, delete by id and
 * delete all. Every step uses the instance from getInstance, so each assertion depends on the rows
 * left by the steps before it.
 */
package com.calteren.jm.base.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.analytics.database.AnalyticsDatabase;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The database's write and query paths, through the analytics table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // without the SDK's start-up events in the table
public class BaseModuleDatabaseTest {

    @Test
    public void writesFromManyThreadsAreKeptQueriedInOrderAndDeletedById() throws Exception {
        AnalyticsDatabase db = AnalyticsDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Synchronized because all eight threads add their returned ids to it at the same time. A
        // plain ArrayList could lose entries and break the 200 count.
        List<Long> ids = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            final int n = t;
            threads.add(new Thread(() -> {
                for (int i = 0; i < 25; i++) {
                    ids.add(db.save("{}", "e" + n + "_" + i));
                }
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 8 threads times 25 saves gives 200. The set drops duplicates, so a size of 200 means
        // each save returned a distinct id.
        assertEquals(200, new HashSet<>(ids).size());
        assertTrue(Collections.min(ids) > 0);
        assertEquals(200, db.totalCount());

        // The loop that follows checks that these 50 rows come back in non-decreasing recordTime.
        List<AnalyticsDatabase.PendingEvent> oldest = db.query(50);
        assertEquals(50, oldest.size());
        for (int i = 1; i < oldest.size(); i++) {
            assertTrue(oldest.get(i - 1).recordTime <= oldest.get(i).recordTime);
        }
        assertEquals(2, db.deleteByIds(Arrays.asList(oldest.get(0).id, oldest.get(1).id)));
        // Deleting an id that is already gone affects no rows and returns 0 rather than failing.
        assertEquals(0, db.deleteByIds(Arrays.asList(oldest.get(0).id)));
        // query(0) is expected to return every row: 200 minus the 2 deleted leaves 198.
        assertEquals(198, db.query(0).size());
        db.deleteAll();
        assertEquals(0, db.totalCount());
    }
}
