/*
 * Declares the controller app's main Dagger module. It pulls in the core, service, log writer and
 * flavor modules, lists the activities, dialogs, services and other classes the graph may inject,
 * and binds three interfaces to their Android implementations. ObjectGraph.create(new AppModule())
 * builds the whole graph from it.
 */
package com.melvarix.controller.android;

import com.melvarix.common.modules.filelogwriter.FileLogWriterModule;
import com.melvarix.controller.SoundEffectManager;
import com.melvarix.controller.android.core.AndroidCoreModule;
import com.melvarix.controller.android.dialogs.AppSettingsDialog;
import com.melvarix.controller.android.dialogs.LiftUnitAdminDialog;
import com.melvarix.controller.android.dialogs.PingDiagnosticsDialog;
import com.melvarix.controller.android.dialogs.ScenarioEditDialog;
import com.melvarix.controller.android.dialogs.SimulationEventLogDialog;
import com.melvarix.controller.android.dialogs.TargetProfileEditDialog;
import com.melvarix.controller.android.dialogs.TargetStyleDialog;
import com.melvarix.controller.android.kiosk.KioskActivity;
import com.melvarix.controller.android.kiosk.KioskUpdateActivity;
import com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriterModule;
import com.melvarix.controller.android.receivers.AtsScreenReceiver;
import com.melvarix.controller.android.service.AndroidControllerServiceModule;
import com.melvarix.controller.android.service.AtsBlackScreenService;
import com.melvarix.controller.android.sql.SqliteControllerRepository;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;
import com.melvarix.controller.repository.ControllerRepository;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * A class missing from injects cannot be used as an entry point for inject or get, so each new
 * injected activity or dialog must be added here and, under the same members key, in the module
 * adapter. library true stops the graph from reporting bindings that no entry point uses.
 */
@Module(
    includes = {
        AndroidCoreModule.class,
        AndroidControllerServiceModule.class,
        AndroidLogWriterModule.class,
        FileLogWriterModule.class,
        AppFlavorModule.class
    },
    injects = {
        AndroidLiftUnitSoftwareUpdater.class,
        AndroidSoundEffectManager.class,
        AppSettingsDialog.class,
        AtsBlackScreenService.class,
        LegacyBlackViewActivity.class,
        BlackViewActivity.class,
        LiftUnitAdminDialog.class,
        MainActivity.class,
        ScenarioEditDialog.class,
        SimulationEventLogDialog.class,
        SqliteControllerRepository.class,
        TargetProfileEditDialog.class,
        WebViewActivity.class,
        WifiDirectTestActivity.class,
        PingDiagnosticsDialog.class,
        TargetStyleDialog.class,
        AtsScreenReceiver.class,
        KioskActivity.class,
        KioskUpdateActivity.class
    },
    library = true
)
public class AppModule {

    // Each provider returns its argument unchanged, and @Singleton makes the graph keep one
    // instance per interface, so every caller shares the same object.
    @Provides
    @Singleton
    public SoundEffectManager provideSoundEffectManager(AndroidSoundEffectManager androidSoundEffectManager) {
        return androidSoundEffectManager;
    }

    @Provides
    @Singleton
    public ControllerRepository provideControllerRepository(SqliteControllerRepository sqliteControllerRepository) {
        return sqliteControllerRepository;
    }

    // Callers see only the interface, and the updater's asset scan happens when the graph first
    // creates AndroidLiftUnitSoftwareUpdater.
    @Provides
    @Singleton
    public LiftUnitSoftwareUpdater provideLiftUnitSoftwareUpdater(AndroidLiftUnitSoftwareUpdater liftUnitSoftwareUpdater) {
        return liftUnitSoftwareUpdater;
    }
}
