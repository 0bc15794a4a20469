/*
 * Dagger module for the common package. It names nine classes that can be injected and supplies
 * the ExceptionManager, three loggers qualified per component, and LocalChrono. library = true and
 * complete = false let the module depend on bindings it does not provide itself, such as
 * CoreLogger.
 */
package com.melvarix.common;

import com.melvarix.common.dispatcher.SequentialThreadPoolDispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.net.SelectorEngine;
import com.melvarix.common.net.multicast.DatagramNodeLogger;
import com.melvarix.common.net.multicast.JavaDatagramNode;
import com.melvarix.common.services.BootServiceManager;
import com.melvarix.common.tcp.TcpClient;
import com.melvarix.common.tcp.TcpClientLogger;
import com.melvarix.common.tcp.TcpServer;
import com.melvarix.common.tcp.TcpServerLogger;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(injects =
        {
        BootServiceManager.class,
        CoreLogger.class,
        ExceptionManager.class,
        JavaDatagramNode.class,
        PublishableObserverChannelFactory.class,
        TcpClient.class,
        TcpServer.class,
        SelectorEngine.class,
        SequentialThreadPoolDispatcher.class,
        }, library = true, complete = false)
public class CommonModule
{
    @Provides
    public ExceptionManager provideExceptionManager()
    {
        // Returns the static ExceptionManager instance, so every injection gets the same object
        // even though this method is not @Singleton.
        return ExceptionManager.INSTANCE;
    }

    @Provides
    @Singleton
    @DatagramNodeLogger
    public Logger provideDatagramNodeLogger(CoreLogger coreLogger)
    {
        // Each qualified logger is a CoreLogger category logger whose category name is fixed here,
        // so its log lines carry "JavaDatagramNode".
        return coreLogger.createCategoryLogger("JavaDatagramNode");
    }

    @Provides
    @Singleton
    @TcpServerLogger
    public Logger provideTcpServerLogger(CoreLogger coreLogger)
    {
        return coreLogger.createCategoryLogger("TcpServer");
    }

    @Provides
    @Singleton
    @TcpClientLogger
    public Logger provideTcpClientLogger(CoreLogger coreLogger)
    {
        return coreLogger.createCategoryLogger("TcpClient");
    }

    @Provides
    public LocalChrono provideLocalChrono(JavaLocalChrono javaLocalChrono)
    {
        // Binds the LocalChrono interface to the singleton JavaLocalChrono, so every LocalChrono
        // user shares one epoch.
        return javaLocalChrono;
    }
}
