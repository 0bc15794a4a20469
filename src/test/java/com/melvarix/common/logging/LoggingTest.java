/*
 * Tests the logging pipeline end to end, using a dependency graph built from a properties file in
 * a temporary folder. The first test sends category loggers through the console and file writers
 * while standard output is captured, then checks each category's severity threshold and how file
 * pages rotate under a byte quota. The second fills the entry buffer before the engine starts and
 * checks the warning entry that marks the overflow. Both tests wait on a latch that an engine
 * observer releases, so assertions run only after the entry carrying the chosen message has passed
 * through that observer.
 */
package com.melvarix.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarix.common.TestGraph;
import com.melvarix.common.modules.consolelogwriter.ConsoleLogWriterModule;
import com.melvarix.common.modules.filelogwriter.FileLogWriterModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngine;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;

import dagger.ObjectGraph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the properties text to ats.properties in the temporary folder and builds the graph
     * from that path; TemporaryFolder.newFile throws if the name already exists, so each test can
     * call this only once.
     */
    private ObjectGraph graph(String properties, Object... modules) throws Exception {
        File file = tmp.newFile("ats.properties");
        Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        return TestGraph.create(file.getPath(), modules);
    }

    /** Adds an observer after the writers and returns a latch released by the entry with this message. */
    private static CountDownLatch awaitMessage(JavaLogEngine engine, final String prefix, final List<Entry> seen) {
        final CountDownLatch latch = new CountDownLatch(1);
        engine.addObserver(new JavaLogEngine.Observer() {
            @Override public void onLogEntryWrite(Entry entry) {
                seen.add(entry);
                // Every entry is recorded in seen, matching or not, and the buffer test counts
                // them; entries with a null message are recorded but cannot release the latch.
                if (entry.getMessage() != null && entry.getMessage().startsWith(prefix)) {
                    latch.countDown();
                }
            }
        });
        return latch;
    }

    @Test(timeout = 20000)
    public void categoriesAndSeveritiesReachConsoleAndRotatingFilesWithinQuota() throws Exception {
        File dir = tmp.newFolder("logs");
        // A page of an earlier run: the oldest file, so the first the quota removes.
        Files.write(new File(dir, "t-0-0.log").toPath(), new byte[500]);
        // General is set to INFO, Quiet to ERROR and Loud to D, which the console assertions below
        // show admits its debug entry; files use the prefix t, 200-byte pages and a 600-byte
        // quota.
        ObjectGraph og = graph("ats.log.severity=INFO\nats.log.severity.Quiet=ERROR\nats.log.severity.Loud=D\n"
                + "ats.log.file.path=" + dir + "\nats.log.file.prefix=t\nats.log.file.pagesize=200\nats.log.file.quota=600\n",
                new ConsoleLogWriterModule(), new FileLogWriterModule());
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped before the statics are injected and the engine starts, and the
        // finally block restores it even if the wait times out.
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            og.injectStatics();
            JavaLogEngine engine = og.get(JavaLogEngine.class);
            // The latch is in place before init and before any entry is logged, so the done entry
            // cannot slip past the observer.
            CountDownLatch done = awaitMessage(engine, "done", new ArrayList<Entry>());
            engine.init();
            CoreLogger core = og.get(CoreLogger.class);
            core.createCategoryLogger("Quiet").warning().mesg("quiet-warning").end();
            core.createCategoryLogger("Quiet").error().mesg("quiet-error").end();
            core.createCategoryLogger("Loud").debug().mesg("loud-debug").tag("k", "v").end();
            core.debug().mesg("general-debug").end();
            // Twenty INFO fillers carry the file writer across several 200-byte pages, so rotation
            // and the quota both come into play.
            for (int i = 0; i < 20; ++i) {
                core.info().mesg("filler " + i).end();
            }
            core.info().mesg("done").end();
            // done is the last entry logged, and the checks below rely on the entries before it
            // having been written by the time it reaches the observer.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            System.setOut(stdout);
        }
        String text = console.toString("UTF-8");
        assertTrue(text, text.contains("[Quiet] E [") && text.contains("quiet-error"));
        assertTrue(text, text.contains("[Loud] D [") && text.contains("loud-debug {k} v"));
        // quiet-warning is below Quiet's ERROR threshold and general-debug is below the INFO
        // default, so neither may reach the console.
        assertFalse(text, text.contains("quiet-warning") || text.contains("general-debug"));

        assertFalse(new File(dir, "t-0-0.log").exists());
        Pattern page = Pattern.compile("t-1-(\\d+)\\.log");
        long total = 0;
        int lastPage = -1;
        // Every file left must match t-1-N; lastPage tracks the highest N and total sums the sizes
        // of all pages kept.
        for (File file : dir.listFiles()) {
            Matcher matcher = page.matcher(file.getName());
            assertTrue(file.getName(), matcher.matches());
            lastPage = Math.max(lastPage, Integer.parseInt(matcher.group(1)));
            total += file.length();
        }
        assertTrue("pages rotated: " + lastPage, lastPage >= 3);
        // The quota holds when a page opens; the open page adds at most a page and one entry.
        assertTrue("bytes kept: " + total, total <= 600 + 2 * 200);
        // The highest-numbered page is the one still open, so it must hold the final General INFO
        // entry, done.
        String last = new String(Files.readAllBytes(new File(dir, "t-1-" + lastPage + ".log").toPath()), StandardCharsets.UTF_8);
        assertTrue(last, last.contains("[General] I [") && last.contains("done"));
    }

    @Test(timeout = 20000)
    public void fullBufferKeepsItsLastSlotForAWarningOnTheLogClock() throws Exception {
        // The graph has only the engine module and an empty properties text, and the observer
        // added below is what reads the drained entries.
        ObjectGraph og = graph("", new JavaLogEngineModule());
        JavaLogEngine engine = og.get(JavaLogEngine.class);
        CoreLogger core = og.get(CoreLogger.class);
        // Nothing drains the buffer before init: 1023 entries fit, the rest are dropped.
        for (int i = 0; i < 1100; ++i) {
            core.info().mesg("entry " + i).end();
        }
        List<Entry> seen = new ArrayList<>();
        // The observer is added after all 1100 entries are queued but before init, so it sees the
        // buffered entries as draining begins.
        CountDownLatch full = awaitMessage(engine, "Log buffer full", seen);
        engine.init();
        assertTrue(full.await(10, TimeUnit.SECONDS));
        // The 1023 kept entries plus the one warning make 1024; the other 77 entries never reach
        // the observer.
        assertEquals(1024, seen.size());
        Entry warning = seen.get(1023);
        assertEquals(Severity.WARNING, warning.getSeverity());
        // The warning's time falls between the last kept entry's time and the engine's current log
        // clock, so it is stamped after the entries it follows.
        assertTrue(warning.getTime() + " vs " + seen.get(1022).getTime(),
                seen.get(1022).getTime() <= warning.getTime() && warning.getTime() <= engine.getLogMillis());
    }
}
