package com.valvizo.SexyAppFramework;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/**
 * Collects the lines the engine stand-in (stubs/jni) prints through System.out during a test,
 * without their "engine: " prefix. The network status that AndroidHttpProxy's thread polls once a
 * second is left out, and memory samplers left running by earlier tests' games are stopped first,
 * as their process would be.
 */
public final class EngineOutput extends ExternalResource {
    private final List<String> mLines = new CopyOnWriteArrayList<>();
    private PrintStream mOriginal;

    @Override
    protected void before() {
        Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MemoryAnalyticCollector).forEach(Thread::interrupt);
        mOriginal = System.out;
        System.setOut(new PrintStream(mOriginal, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line != null && line.startsWith("engine: ")
                        && !Thread.currentThread().getClass().getSimpleName().equals("CheckNetworkStatusThread")) {
                    mLines.add(line.substring(8));
                }
            }
        });
    }

    @Override
    protected void after() {
        System.setOut(mOriginal);
    }

    public List<String> lines() {
        return mLines;
    }

    /** Waits up to the given time for a line that starts with the prefix. */
    public boolean await(String prefix, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (mLines.stream().anyMatch(line -> line.startsWith(prefix))) {
                return true;
            }
        }
        return false;
    }
}
