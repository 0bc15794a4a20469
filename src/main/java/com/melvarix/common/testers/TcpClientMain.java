/*
 * Runs a console test client that trades short UTF-8 text messages with the server on local port
 * 54545. main builds the object graph, queues runClient on the headless dispatcher and runs the
 * dispatcher on the main thread. runClient registers an observer whose three callbacks forward to
 * the static handlers below. Once the session starts the client sends "Foo". Every received
 * message is answered with the next word from messages, and then with "stop", which makes the
 * server close the session; the close callback stops the dispatcher.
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
import com.melvarix.common.tcp.TcpClient;
import com.melvarix.common.tcp.TcpMessageClass;

import dagger.ObjectGraph;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TcpClientMain {
  /**
   * Same value as in TcpServerMain; the client connects to this port on
   * InetAddress.getLocalHost().
   */
  private static final int SERVER_PORT = 54545;

  static HeadlessDispatcher dispatcher;
  static TcpClient client;
  static ObjectGraph og;

  public static void main(String[] args) {
    og = ObjectGraph.create(new CommonModule(), new HeadlessDispatcherModule(), new JavaLogEngineModule(),
        new PropertyFileConfigurationModule(), new ConsoleLogWriterModule());
    og.injectStatics();
    og.get(JavaLogEngine.class).init();
    dispatcher = og.get(HeadlessDispatcher.class);
    dispatcher.post(new Runnable() {
      @Override public void run() {
        runClient();
      }
    });
    // runClient is queued before the dispatcher starts, so the client is created from inside the
    // dispatcher loop rather than directly in main.
    dispatcher.startOnCurrentThread();
    // The selector, log and pool threads are not daemons: end them with the program.
    System.exit(0);
  }

  private static void runClient() {
    client = og.get(TcpClient.class);
    client.addObserver(new BaseTcpSessionObserver() {
      @Override public void onSessionStarted() {
        TcpClientMain.onSessionStarted();
      }

      @Override public void onMessageReceived(TcpMessageClass messageClass, byte[] message) {
        TcpClientMain.onMessageReceived(message);
      }

      @Override public void onSessionClosed() {
        TcpClientMain.onSessionClosed();
      }
    });
    try {
      client.startClient(InetAddress.getLocalHost(), SERVER_PORT, true);
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
  }

  private static void onSessionStarted() {
    System.out.println("Session started");
    try {
      // UTF-8 is supported on every Java platform, so this catch exists only because
      // getBytes(String) declares the checked exception.
      client.sendMessage(TcpMessageClass.PB_COMM_REQUEST, "Foo".getBytes("UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
  }

  private static final String[] messages = {"foo", "bar"};
  /**
   * Index of the next word in messages. It stops growing at messages.length, so every reply after
   * "foo" and "bar" is "stop".
   */
  private static int messageIdx;

  private static void sendNextMessage() {
    String message = "stop";
    if (messageIdx < messages.length) {
      message = messages[messageIdx++];
    }
    System.out.println("Sending message: '" + message + "'");
    try {
      client.sendMessage(TcpMessageClass.PB_COMM_REQUEST, message.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
  }

  private static void onMessageReceived(byte[] message) {
    System.out.println("Message received: " + message.length + " bytes");
    try {
      System.out.println("Message text: '" + new String(message, "UTF-8") + "'");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
    // Each incoming message, including the server's opening "Foo", triggers exactly one outgoing
    // message.
    sendNextMessage();
  }

  private static void onSessionClosed() {
    System.out.println("Session closed");
    // Stopping the dispatcher ends the client run; main then calls System.exit.
    dispatcher.stop();
  }
}
