/*
 * Checks how the steps queued on a worker run once a download succeeds: in order, stopping at a
 * failed step unless that step put a replacement in its place. step builds a task that records its
 * name, and run starts the chain with onSuccess and collects the end events. Each test asserts the
 * order in which steps ran and that exactly one end flag arrived.
 */
package com.ixmedex.download;

import static org.junit.Assert.assertEquals;

import com.ixmedex.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The chain of steps that runs after a download. */
public class DownloadTaskTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.setUp();
    }

    /**
     * The task records its name, installs the replacement if one is given, and then returns the
     * preset result.
     */
    static DownloadTask step(List<String> ran, String name, boolean result, DownloadTask replacement) {
        return new DownloadTask() {
            @Override
            public boolean execute() {
                ran.add(name);
                if (replacement != null) {
                    replaceWith(replacement);
                }
                return result;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    static List<Integer> run(DownloadWorker worker) throws Exception {
        List<Integer> ends = Collections.synchronizedList(new ArrayList<>());
        worker.addListener((event, value) -> {
            // Only the two end flags are kept. The tests pair 64 with a chain that finished and
            // 256 with one that ended in ERROR.
            if (event.getFlags() == 64 || event.getFlags() == 256) {
                ends.add(event.getFlags());
            }
        });
        // onSuccess does not block, so the test waits for an end flag. The extra pause gives a
        // second, wrong end event time to show up in the list.
        worker.onSuccess();
        TestApp.waitFor(() -> !ends.isEmpty(), 10000);
        Thread.sleep(300);
        return ends;
    }

    @Test
    public void stepsRunInOrderAndAReplacementTakesTheFailedStepsPlace() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        DownloadWorker worker = new DownloadWorker(new DownloadDescriptor(), null);
        worker.enqueue(step(ran, "a", true, null));
        worker.enqueue(step(ran, "b", false, step(ran, "c", true, null)));
        worker.enqueue(step(ran, "d", true, null));

        // b's false result does not end the chain because c took its place and succeeded, so d
        // still runs and the chain finishes once.
        assertEquals(List.of(64), run(worker));
        assertEquals(List.of("a", "b", "c", "d"), ran);
        assertEquals(DownloadState.FINISHED, worker.getState());
    }

    @Test
    public void aFailedStepEndsTheChainInError() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        DownloadWorker worker = new DownloadWorker(new DownloadDescriptor(), null);
        worker.enqueue(step(ran, "a", false, null));
        worker.enqueue(step(ran, "b", true, null));

        assertEquals(List.of(256), run(worker));
        // b never runs because a failed and named no replacement.
        assertEquals(List.of("a"), ran);
        assertEquals(DownloadState.ERROR, worker.getState());
    }
}
