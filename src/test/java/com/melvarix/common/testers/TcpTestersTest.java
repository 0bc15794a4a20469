/*
 * Runs the server and client tester mains as two separate JVMs on the current class path, each
 * writing its merged stdout and stderr to its own temporary log file. The test waits until the
 * server accepts a loopback connection, lets the client run its session to the end, and then
 * checks both logs for the expected exchange.
 */
package com.melvarix.common.testers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts both tester programs as a user would, in two processes, and checks their exchange.
 */
public class TcpTestersTest {
  /**
   * Uses the java binary of the running JVM and the test's own class path, so the child process
   * sees the same compiled classes as the test.
   */
  private static Process start(Class<?> main, File out) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
        .redirectErrorStream(true).redirectOutput(out).start();
  }

  @Test
  public void clientAndServerExchangeMessagesUntilStop() throws Exception {
    File serverOut = File.createTempFile("server", ".log");
    File clientOut = File.createTempFile("client", ".log");
    Process server = start(TcpServerMain.class, serverOut);
    try {
      // Polls port 54545 every 50 ms for up to 20 seconds; each probe connection is closed at once
      // and only proves that the server is listening.
      long deadline = System.currentTimeMillis() + 20000;
      while (true) {
        try (Socket probe = new Socket("127.0.0.1", 54545)) {
          break;
        } catch (java.io.IOException notYet) {
          assertTrue("server does not listen", System.currentTimeMillis() < deadline);
          Thread.sleep(50);
        }
      }
      Process client = start(TcpClientMain.class, clientOut);
      assertTrue("client did not end with its session", client.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, client.exitValue());
      String clientText = new String(Files.readAllBytes(clientOut.toPath()), "UTF-8");
      // Each line only has to appear somewhere in the client log; their order is not checked.
      for (String line : new String[] {"Message text: 'Foo'", "Message text: 'OK: Foo'", "Message text: 'OK: foo'",
          "Message text: 'OK: bar'", "Sending message: 'stop'", "Session closed"}) {
        assertTrue(line + " in:\n" + clientText, clientText.contains(line));
      }
      String serverText = new String(Files.readAllBytes(serverOut.toPath()), "UTF-8");
      // (?s) lets the dot span newlines, so this requires the stop message to come before a later
      // Session closed anywhere in the server log.
      assertTrue(serverText, serverText.matches("(?s).*Message text: 'stop'.*Session closed.*"));
    } finally {
      // The server is killed even when an assertion fails, so its port is not left held by a stray
      // process.
      server.destroyForcibly();
    }
  }
}
