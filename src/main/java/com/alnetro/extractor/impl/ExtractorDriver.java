/*
 * Runs one command chosen by a flag. It parses the request JSON from stdin into a PartitionInfo,
 * hands it to an IcebergExtractor, and prints the result on the real stdout: JSON lines
 * (partitions then a cookie line, or one credentials answer) or the raw extracted bytes.
 * System.out is pointed at stderr before any work, so only the answer reaches the saved stdout.
 * Any failure prints to stderr and exits with status 1 through the two exit helpers, which other
 * classes also call.
 */
package com.alnetro.extractor.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.iceberg.IcebergExtractor;
import com.alnetro.utils.CloseableIterable;
import com.alnetro.utils.GlobalConfig;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start: the pipeline engine runs it once per request, with the request as one JSON
 * object on stdin, and reads the answer on stdout. Logs go to stderr.
 */
public class ExtractorDriver {
    private static final String USAGE =
        "Usage: ExtractorDriver (--list | --extract | --expand-credentials) [--debug-logging] < request.json, received %s";

    /**
     * Never returns, because System.exit ends the process; the format follows String.format rules.
     */
    public static void exitOnError(String format, Object... args) {
        System.err.println(String.format(format, args));
        System.exit(1);
    }

    public static void exitOnException(String what, Throwable e) {
        System.err.println("Error " + what);
        e.printStackTrace(System.err);
        System.exit(1);
    }

    /**
     * Logs go to logFile where it is not null, else to stderr; never to stdout, which carries the
     * answers.
     */
    public static void setupLogging(boolean debugLogging, String logFile) {
        GlobalConfig.setDebugLogging(debugLogging);

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops whatever appenders and levels logback had set up, so only the appender added
        // below is active.
        context.reset();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n");
        encoder.start();

        OutputStreamAppender<ILoggingEvent> appender;
        if (logFile != null) {
            FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
            fileAppender.setFile(logFile);
            appender = fileAppender;
        } else {
            ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
            consoleAppender.setTarget("System.err");
            appender = consoleAppender;
        }
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.start();

        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(appender);
        // The flag sets DEBUG or INFO on the root logger; the same flag is also kept in
        // GlobalConfig for code that reads it.
        root.setLevel(debugLogging ? Level.DEBUG : Level.INFO);
    }

    private static String field(JsonObject request, String name) {
        // Absent fields become ""; a field present as a JSON object makes getAsString throw, and
        // the catch in main turns that into exit status 1.
        return request.has(name) ? request.get(name).getAsString() : "";
    }

    public static void main(String[] args) {
        String command = null;
        boolean debugLogging = false;
        for (String arg : args) {
            // Only the first command flag is taken, and a second one falls to the usage error like
            // any unknown argument. Example: "--list --extract" exits with status 1.
            if (command == null && (arg.equals("--list") || arg.equals("--extract") || arg.equals("--expand-credentials"))) {
                command = arg;
            } else if (arg.equals("--debug-logging")) {
                debugLogging = true;
            } else {
                exitOnError(USAGE, String.join(" ", args));
            }
        }
        if (command == null) {
            exitOnError(USAGE, String.join(" ", args));
        }

        // The answer alone goes to stdout, whatever a library prints.
        PrintStream out = System.out;
        // From here on System.out is stderr, and only out still writes to the process's real
        // stdout.
        System.setOut(System.err);
        try {
            // Logging is set up after the swap and with no log file, so it goes to stderr.
            setupLogging(debugLogging, null);
            JsonObject request = JsonParser.parseString(
                new String(System.in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // command_id defaults to 0; cookie is the request's string as UTF-8 bytes, which is an
            // empty array when the field is absent.
            PartitionInfo partitionInfo = new PartitionInfo(
                request.has("command_id") ? request.get("command_id").getAsInt() : 0,
                field(request, "connection_string"), field(request, "config"), field(request, "credentials"),
                field(request, "pipeline_json"), field(request, "file_name"), field(request, "extra_args"),
                field(request, "cookie").getBytes(StandardCharsets.UTF_8));
            Extractor extractor = new IcebergExtractor();

            if (command.equals("--list")) {
                Iterable<Extractor.Partition> partitions = extractor.makeListPartitionsIterator(partitionInfo);
                for (Extractor.Partition partition : partitions) {
                    JsonObject line = new JsonObject();
                    line.addProperty("name", partition.name);
                    line.addProperty("lowest_offset", partition.lowestAvailableOffset);
                    line.addProperty("highest_offset", partition.highestAvailableOffset);
                    line.addProperty("future_offset", partition.futureAvailableOffset);
                    line.addProperty("extra_args", partition.extraArgs);
                    out.println(line);
                }
                // The listing's resources are released only after every partition line has been
                // written.
                if (partitions instanceof CloseableIterable) {
                    ((CloseableIterable<Extractor.Partition>) partitions).close();
                }
                JsonObject cookie = new JsonObject();
                // The cookie is read after iteration and close and is printed last, so it is
                // always the final line of a --list answer.
                cookie.addProperty("cookie", new String(extractor.getCookie(), StandardCharsets.UTF_8));
                out.println(cookie);
            } else if (command.equals("--extract")) {
                // close() waits for the writer thread
                try (InputStream stream = extractor.extractFile(partitionInfo)) {
                    // The extracted bytes go out raw, not as JSON, and leaving the try block
                    // closes the stream.
                    stream.transferTo(out);
                }
            } else {
                // The answer echoes config and credentials as the extractor left them, with one
                // flag for each saying whether it was expanded.
                extractor.expandCredentials(partitionInfo, true);
                JsonObject answer = new JsonObject();
                answer.addProperty("config", partitionInfo.getConfig());
                answer.addProperty("credentials", partitionInfo.getCredentials());
                answer.addProperty("has_expanded_config", partitionInfo.getHasExpandedConfig());
                answer.addProperty("has_expanded_credentials", partitionInfo.getHasExpandedCredentials());
                out.println(answer);
            }
            out.flush();
        } catch (Throwable t) {
            // Catching Throwable turns any error, including a failed parse of the request, into
            // exit status 1 with the stack trace on stderr.
            exitOnException("processing the " + command + " request", t);
        }
    }
}
