package com.melvarix.controller.android.viewmodels;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.model.FieldLayout;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.model.Workspace;

import java.util.Collection;

/**
 * A wrapper for {@link Workspace}, which contains the UI settings for
 * display the {@link com.melvarix.controller.model.FieldLayout}
 * and other supporting things.
 */
public class WorkspaceViewModel implements ObserverChannel<WorkspaceViewModel.Observer> {

//---------------------
// MEMBERS
//---------------------


    private final PublishableObserverChannel<Observer> observerChannel =
            new PublishableObserverChannel<WorkspaceViewModel.Observer>();


//---------------------
// PRIVATE
//---------------------


    // wraps around Workspace, so this MUST NOT be null
    private Workspace model;


    /**
     * Forwards the Workspace's unused-lift-unit change to this view model's own observers. No
     * other Workspace change is passed on.
     */
    private final Workspace.Observer modelObserver = new Workspace.BaseObserver() {
        @Override
        public void onUnusedLiftUnitsChanged() {
            WorkspaceViewModel.this.onModelUnusedLiftUnitsChanged();
        }
    };


//---------------------
// PUBLIC
//---------------------


    public interface Observer {
        /**
         * Carries no data; observers re-read getUnusedLiftUnits() when called.
         */
        void onUnusedLiftUnitsChanged();
    }


    /**
     * The argument CANNOT be null.
     *
     * @param   model  not null
     */
    public WorkspaceViewModel(final Workspace model) {
        // The model holds modelObserver, and through it this view model, for as long as the model
        // keeps it; nothing here removes it.
        this.model = model;
        model.addObserver(modelObserver);
    }


    /**
     * Get the observed lift units that are unused (need to be placed) and can be shown
     * in the UI somewhere.
     *
     * Direct reference is returned (not a copy) and must not be modified.
     * The units themselves can be modified.
     *
     * @return  the unused data units, may be empty, never null
     */
    public Collection<ObservedLiftUnit> getUnusedLiftUnits() {
        // Because this is the model's own collection, later model changes show up in it without
        // another call.
        return model.getUnusedLiftUnits();
    }


    /**
     * Get the field area used at the top level display.
     *
     * @return  the view model (for UI settings) of the field area, never null
     */
    public FieldLayout getFieldAreaViewModel() {
        return model.getFieldLayout();
    }


    /**
     * Observe changes to the viewmodel.
     *
     * @param   observer  the viewmodel observer callbacks; not null
     */
    public void addObserver(final Observer observer) {
        observerChannel.addObserver(observer);
    }


    /**
     * Stop Observing changes to the viewmodel.
     *
     * @param   observer  the viewmodel observer callbacks; not null
     *
     * @return  true if observer was removed, false otherwise
     */
    public boolean removeObserver(final Observer observer) {
        return observerChannel.removeObserver(observer);
    }


  //---------------------
  // PRIVATE
  //---------------------


    private void onModelUnusedLiftUnitsChanged() {
        // Every registered observer is called once per model change, with nothing about what
        // changed.
        observerChannel.publish(new Action1<Observer>() {
            @Override
            public void call(Observer observer) {
                observer.onUnusedLiftUnitsChanged();
            }
        });
    }


    /**
     * Get the wrapped model.
     *
     * @return  the wrapped Workspace instance given to
     * {@link #WorkspaceViewModel(Workspace)}
     */
    public Workspace getModel() {
        return model;
    }


}
