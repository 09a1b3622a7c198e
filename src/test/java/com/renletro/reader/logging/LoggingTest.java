/*
 * Checks the logging paths. AppLog must write an error and its cause into logs/Service-.txt, and
 * StorageLogger must hand an entry to LogWriter, whose pending queue then drains. When 8000
 * entries are queued from four threads at once, every one must have its text fetched.
 */
package com.renletro.reader.logging;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renletro.icardreader.codec.AppLog;
import com.renletro.reader.StorageLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 50 times, 100 ms apart (about 5 s), then asserts once more so that a miss
        // fails with "not written".
        for (int i = 0; i < 50 && !condition.call(); i++) Thread.sleep(100);
        assertTrue("not written", condition.call());
    }

    @Test
    public void appLogWritesItsFileAndStorageLoggerHandsEntriesToItsWriter() throws Exception {
        // nanoTime makes the marker unique, so text left in the file by an earlier run cannot
        // satisfy the check.
        String mark = "mark-" + System.nanoTime();
        AppLog.createErrorLog(mark, new IllegalStateException("cause-" + mark)).log("127.0.0.1");
        // A relative path, resolved against the working directory of the test JVM.
        File log = new File("logs", "Service-.txt");
        await(() -> log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("cause-" + mark));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageLogger.setTag("8C:DE:52:F0:7D:66");
        StorageLogger.writeLog(mark);
        await(() -> LogWriter.pending.isEmpty());
    }

    @Test
    public void entriesQueuedFromSeveralThreadsAreAllWritten() throws Exception {
        final AtomicInteger written = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    LogWriter.enqueue(new LogEntry("threads", "entry") {
                        @Override
                        public String getText() {
                            written.incrementAndGet();
                            return super.getText();
                        }
                    });
                }
            });
            threads[t].start();
        }
        // The writer starts after the producers, so it must drain entries queued both before it
        // starts and while it runs.
        LogWriter.startWriterThread();
        for (Thread thread : threads) thread.join();
        // 4 threads × 2000 entries = 8000.
        await(() -> written.get() == 8000 && LogWriter.pending.isEmpty());
    }
}
