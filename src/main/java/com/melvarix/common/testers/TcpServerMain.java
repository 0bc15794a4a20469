/*
 * Runs a console test server on port 54545 that answers each UTF-8 text message with "OK: " plus
 * the text, and closes the session when the text is "stop". main builds the object graph, queues
 * runServer on the headless dispatcher and runs the dispatcher on the main thread. runServer
 * registers a server observer, and each created session gets its own session observer whose
 * callbacks pass that session to the static handlers. Sessions stay in clientSessions from
 * creation until their close callback. Unlike the client, nothing here stops the dispatcher or
 * calls System.exit.
 */
package com.melvarix.common.testers;

import com.melvarix.common.CommonModule;
import com.melvarix.common.modules.consolelogwriter.ConsoleLogWriterModule;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcher;
import com.melvarix.common.modules.headlessdispatcher.HeadlessDispatcherModule;
import com.melvarix.common.modules.javalogengine.JavaLogEngine;
import com.melvarix.common.modules.javalogengine.JavaLogEngineModule;
import com.melvarix.common.modules.propertyfileconfiguration.PropertyFileConfigurationModule;
import com.melvarix.common.tcp.BaseTcpSessionObserver;
import com.melvarix.common.tcp.TcpMessageClass;
import com.melvarix.common.tcp.TcpServer;
import com.melvarix.common.tcp.TcpServerObserver;
import com.melvarix.common.tcp.TcpSession;

import dagger.ObjectGraph;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class TcpServerMain {
  private static final int SERVER_PORT = 54545;

  static ObjectGraph og;
  /**
   * Every access is inside a synchronized block on the set itself; a session is added in
   * onSessionCreated and removed in onSessionClosed.
   */
  static Set<TcpSession> clientSessions = new HashSet<TcpSession>();

  public static void main(String[] args) {
    og = ObjectGraph.create(new CommonModule(), new HeadlessDispatcherModule(), new JavaLogEngineModule(),
        new PropertyFileConfigurationModule(), new ConsoleLogWriterModule());
    og.injectStatics();
    og.get(JavaLogEngine.class).init();
    HeadlessDispatcher dispatcher = og.get(HeadlessDispatcher.class);
    dispatcher.post(new Runnable() {
      @Override public void run() {
        runServer();
      }
    });
    dispatcher.startOnCurrentThread();
  }

  private static void runServer() {
    TcpServer server = og.get(TcpServer.class);
    server.addObserver(new TcpServerObserver() {
      @Override public void onSessionCreated(TcpSession session) {
        TcpServerMain.onSessionCreated(session);
      }
    });
    server.startServer(SERVER_PORT, true);
  }

  private static void onSessionCreated(final TcpSession session) {
    System.out.println("Session created: " + session);
    synchronized (clientSessions) {
      clientSessions.add(session);
    }
    // The anonymous observer captures the final session parameter, so each callback knows which
    // connection it belongs to.
    session.addObserver(new BaseTcpSessionObserver() {
      @Override public void onSessionStarted() {
        TcpServerMain.onSessionStarted(session);
      }

      @Override public void onMessageReceived(TcpMessageClass messageClass, byte[] message) {
        TcpServerMain.onMessageReceived(session, message);
      }

      @Override public void onSessionClosed() {
        TcpServerMain.onSessionClosed(session);
      }
    });
    try {
      // The server greets first: "Foo" goes out as soon as the session observer is attached,
      // without waiting for any client message.
      session.sendMessage(TcpMessageClass.PB_COMM_REQUEST, "Foo".getBytes("UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
  }

  private static void onSessionStarted(TcpSession session) {
    System.out.println("Session started: " + session);
  }

  private static void onMessageReceived(TcpSession session, byte[] message) {
    System.out.println("Message received: " + session + ", " + message.length + " bytes");
    try {
      String text = new String(message, "UTF-8");
      System.out.println("Message text: '" + text + "'");
      // This is an exact, case-sensitive match, so "Stop" is echoed like any other text. For
      // example, "foo" gets "OK: foo" back, while "stop" gets no reply and the session is closed.
      if (text.equals("stop")) {
        session.closeSession();
      } else {
        session.sendMessage(TcpMessageClass.PB_COMM_REQUEST, ("OK: " + text).getBytes("UTF-8"));
      }
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
  }

  private static void onSessionClosed(TcpSession session) {
    System.out.println("Session closed: " + session);
    synchronized (clientSessions) {
      clientSessions.remove(session);
    }
  }
}
