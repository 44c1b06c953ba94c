package com.zendavel.qmusic.driver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Entry of the README's start command: {@code Start [--fresh] [--data DIR] [script|-]}.
 * --fresh clears the kept app data first (a first launch); the script (or stdin) holds the
 * driver's commands, one a line.
 */
public class Start {

    public static void main(String[] args) throws IOException {
        String data = "run-data";
        String script = "-";
        boolean fresh = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--fresh")) {
                fresh = true;
            } else if (args[i].equals("--data")) {
                data = args[++i];
            } else {
                script = args[i];
            }
        }
        if (fresh) {
            Path dir = Paths.get(data);
            if (Files.exists(dir)) {
                try (Stream<Path> s = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(p);
                    }
                }
            }
        }
        System.setProperty("driver.data", data);
        System.setProperty("driver.script", script);
        Result result = new JUnitCore().run(Request.method(AppDriver.class, "run"));
        for (Failure f : result.getFailures()) {
            System.out.println("! driver failed: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
