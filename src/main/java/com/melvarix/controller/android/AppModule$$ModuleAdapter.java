/*
 * Registers AppModule with the Dagger graph. The constructor passes in the entry-point keys and
 * the included modules, and getBindings contributes one provides binding for each of three
 * interfaces. Each nested adapter resolves the concrete class it wraps at link time and forwards
 * it to the matching AppModule method. The keys are plain strings that must match the class names
 * exactly, and a mismatch only shows when the graph is linked.
 */
package com.melvarix.controller.android;

import com.melvarix.common.modules.filelogwriter.FileLogWriterModule;
import com.melvarix.controller.SoundEffectManager;
import com.melvarix.controller.android.core.AndroidCoreModule;
import com.melvarix.controller.android.modules.androidlogwriter.AndroidLogWriterModule;
import com.melvarix.controller.android.service.AndroidControllerServiceModule;
import com.melvarix.controller.android.sql.SqliteControllerRepository;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;
import com.melvarix.controller.repository.ControllerRepository;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * Each members/ key names a class the graph may inject or hand out as an entry point; the list
   * mirrors the injects attribute of AppModule, so the two must change together.
   */
  private static final String[] INJECTS = { "members/com.melvarix.controller.android.AndroidLiftUnitSoftwareUpdater", "members/com.melvarix.controller.android.AndroidSoundEffectManager", "members/com.melvarix.controller.android.dialogs.AppSettingsDialog", "members/com.melvarix.controller.android.service.AtsBlackScreenService", "members/com.melvarix.controller.android.LegacyBlackViewActivity", "members/com.melvarix.controller.android.BlackViewActivity", "members/com.melvarix.controller.android.dialogs.LiftUnitAdminDialog", "members/com.melvarix.controller.android.MainActivity", "members/com.melvarix.controller.android.dialogs.ScenarioEditDialog", "members/com.melvarix.controller.android.dialogs.SimulationEventLogDialog", "members/com.melvarix.controller.android.sql.SqliteControllerRepository", "members/com.melvarix.controller.android.dialogs.TargetProfileEditDialog", "members/com.melvarix.controller.android.WebViewActivity", "members/com.melvarix.controller.android.WifiDirectTestActivity", "members/com.melvarix.controller.android.dialogs.PingDiagnosticsDialog", "members/com.melvarix.controller.android.dialogs.TargetStyleDialog", "members/com.melvarix.controller.android.receivers.AtsScreenReceiver", "members/com.melvarix.controller.android.kiosk.KioskActivity", "members/com.melvarix.controller.android.kiosk.KioskUpdateActivity", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  /**
   * These five modules are added to the graph along with AppModule, and their bindings must
   * satisfy whatever the listed classes need, because the module is declared complete.
   */
  private static final Class<?>[] INCLUDES = { AndroidCoreModule.class, AndroidControllerServiceModule.class, AndroidLogWriterModule.class, FileLogWriterModule.class, AppFlavorModule.class, };

  public AppModule$$ModuleAdapter() {
    // complete true means every dependency must be found in this module or its includes, and
    // library true keeps unused bindings from being flagged.
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public AppModule newModule() {
    return new AppModule();
  }

  @Override
  public void getBindings(BindingsGroup map, AppModule module) {
    // Each interface key gets its own adapter; getting ControllerRepository, for example, first
    // resolves SqliteControllerRepository and then returns it through provideControllerRepository.
    map.contributeProvidesBinding("com.melvarix.controller.repository.ControllerRepository", new ProvideControllerRepositoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.melvarix.controller.SoundEffectManager", new ProvideSoundEffectManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.melvarix.controller.model.LiftUnitSoftwareUpdater", new ProvideLiftUnitSoftwareUpdaterProvidesAdapter(module));
  }

  /**
   * Maps ControllerRepository to the SQLite repository. The linker calls attach to look up the
   * concrete binding, getDependencies to report it for validation, and get to obtain the instance;
   * calling get before attach would fail on the null field.
   */
  public static final class ProvideControllerRepositoryProvidesAdapter extends ProvidesBinding<ControllerRepository> implements Provider<ControllerRepository> {
    private final AppModule module;
    private Binding<SqliteControllerRepository> repository;

    public ProvideControllerRepositoryProvidesAdapter(AppModule module) {
      // The true argument marks a singleton, so the graph calls provideControllerRepository once
      // and reuses the result.
      super("com.melvarix.controller.repository.ControllerRepository", true, "com.melvarix.controller.android.AppModule", "provideControllerRepository");
      this.module = module;
      // Marks the binding as a library binding, so the graph does not report it when nothing
      // requests ControllerRepository.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // AppModule is named as the requiring class, which Dagger uses when it reports a missing
      // binding.
      repository = (Binding<SqliteControllerRepository>) linker.requestBinding("com.melvarix.controller.android.sql.SqliteControllerRepository", AppModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(repository);
    }

    @Override
    public ControllerRepository get() {
      return module.provideControllerRepository(repository.get());
    }
  }

  /**
   * Follows the same pattern for SoundEffectManager, backed by AndroidSoundEffectManager, whose
   * constructor loads the sound samples.
   */
  public static final class ProvideSoundEffectManagerProvidesAdapter extends ProvidesBinding<SoundEffectManager> implements Provider<SoundEffectManager> {
    private final AppModule module;
    private Binding<AndroidSoundEffectManager> soundEffectManager;

    public ProvideSoundEffectManagerProvidesAdapter(AppModule module) {
      super("com.melvarix.controller.SoundEffectManager", true, "com.melvarix.controller.android.AppModule", "provideSoundEffectManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      soundEffectManager = (Binding<AndroidSoundEffectManager>) linker.requestBinding("com.melvarix.controller.android.AndroidSoundEffectManager", AppModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(soundEffectManager);
    }

    @Override
    public SoundEffectManager get() {
      return module.provideSoundEffectManager(soundEffectManager.get());
    }
  }

  /**
   * Follows the same pattern for LiftUnitSoftwareUpdater, backed by
   * AndroidLiftUnitSoftwareUpdater, so that class's asset scan runs when the updater is first
   * obtained.
   */
  public static final class ProvideLiftUnitSoftwareUpdaterProvidesAdapter extends ProvidesBinding<LiftUnitSoftwareUpdater> implements Provider<LiftUnitSoftwareUpdater> {
    private final AppModule module;
    private Binding<AndroidLiftUnitSoftwareUpdater> liftUnitSoftwareUpdater;

    public ProvideLiftUnitSoftwareUpdaterProvidesAdapter(AppModule module) {
      super("com.melvarix.controller.model.LiftUnitSoftwareUpdater", true, "com.melvarix.controller.android.AppModule", "provideLiftUnitSoftwareUpdater");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      liftUnitSoftwareUpdater = (Binding<AndroidLiftUnitSoftwareUpdater>) linker.requestBinding("com.melvarix.controller.android.AndroidLiftUnitSoftwareUpdater", AppModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(liftUnitSoftwareUpdater);
    }

    @Override
    public LiftUnitSoftwareUpdater get() {
      return module.provideLiftUnitSoftwareUpdater(liftUnitSoftwareUpdater.get());
    }
  }
}
