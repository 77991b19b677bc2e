package com.calvatro.soa.common.util;

import com.calvatro.soa.client.util.SoaMonitorClientUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TomcatUtilTest {

    /** last line printed (the log may print too) */
    private static String mainOutput(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the last line is found whichever separator the platform
        // uses.
        String[] lines = bytes.toString().trim().split("\\R");
        return lines[lines.length - 1];
    }

    @Test
    void httpPortFromCatalinaServerXml(@TempDir Path home) throws Exception {
        System.clearProperty("catalina.home");
        // Without catalina.home, main prints 0.
        assertEquals("0", mainOutput(() -> TomcatUtil.main(new String[0])));
        Files.createDirectories(home.resolve("conf"));
        // Only the first HTTP/1.1 connector counts: the server port 8005, AJP 8009 and the second
        // HTTP connector 18081 are skipped.
        Files.writeString(home.resolve("conf/server.xml"), "<Server port=\"8005\"><Service name=\"Catalina\">"
                + "<Connector port=\"8009\" protocol=\"AJP/1.3\"/>"
                + "<Connector port=\"18080\" protocol=\"HTTP/1.1\"/>"
                + "<Connector port=\"18081\" protocol=\"HTTP/1.1\"/></Service></Server>");
        System.setProperty("catalina.home", home.toString());
        try {
            assertEquals(18080, TomcatUtil.getTomcatPort());
            assertEquals("18080", mainOutput(() -> TomcatUtil.main(new String[0])));
        } finally {
            System.clearProperty("catalina.home");
        }
    }

    @Test
    void monitorClientMainReportsNoProtocolMethod() {
        assertEquals("false", mainOutput(() -> SoaMonitorClientUtil.main(new String[0])));
    }
}
