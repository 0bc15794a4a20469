/*
 * Supplies ObservedLiftUnit instances through Dagger's Binding and Provider contracts. attach
 * fetches the LiftUnitSoftwareUpdater binding from the linker, get builds a new unit from that
 * binding's current value, and getDependencies reports the binding to the graph. attach must run
 * before get, because the field stays null until then.
 */
package com.melvarix.controller.model;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Handles dependency injection for the {@link ObservedLiftUnit} class.
 */
public final class ObservedLiftUnit$$InjectAdapter extends Binding<ObservedLiftUnit> implements Provider<ObservedLiftUnit> {

  private Binding<LiftUnitSoftwareUpdater> liftUnitSoftwareUpdater;

  public ObservedLiftUnit$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so each get call constructs a
    // fresh unit.
    super(ObservedLiftUnit.class.getName(), "members/com.melvarix.controller.model.ObservedLiftUnit",
            false, ObservedLiftUnit.class);
  }

  @Override
  public void attach(Linker linker) {
    this.liftUnitSoftwareUpdater = (Binding<LiftUnitSoftwareUpdater>) linker.requestBinding(LiftUnitSoftwareUpdater.class.getName(), ObservedLiftUnit.class, getClass().getClassLoader());
  }

  @Override
  public ObservedLiftUnit get() {
    ObservedLiftUnit retVal =  new ObservedLiftUnit(liftUnitSoftwareUpdater.get());
    return retVal;
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> allBindings) {
    injectBindings.add(liftUnitSoftwareUpdater);
  }

}
