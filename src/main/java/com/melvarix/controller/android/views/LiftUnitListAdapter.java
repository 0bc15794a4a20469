/*
 * Serves the unused lift units of a WorkspaceViewModel to a list widget, with one LiftUnitView per
 * row. setViewModel moves the adapter's observer to the new view model and refreshes, and each
 * later unused-units change triggers notifyDataSetChanged. With no view model the list is empty.
 * Adapter observers are told about each newly created row view but not about reused ones, so they
 * can set each view up once.
 */
package com.melvarix.controller.android.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarix.common.util.Action1;
import com.melvarix.common.util.CollectionUtils;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.controller.android.viewmodels.WorkspaceViewModel;
import com.melvarix.controller.model.ObservedLiftUnit;

/**
 * An adapter for the unused {@link com.melvarix.controller.model.ObservedLiftUnit}
 * items of a {@link com.melvarix.controller.model.Workspace}.
 */
public class LiftUnitListAdapter extends BaseAdapter implements ObserverChannel<LiftUnitListAdapter.Observer> {

//---------------------
// MEMBERS
//---------------------


    private final PublishableObserverChannel<Observer> observerChannel =
            new PublishableObserverChannel<Observer>();


//---------------------
// PRIVATE
//---------------------


    private WorkspaceViewModel viewModel;


    private final WorkspaceViewModel.Observer viewModelObserver = new WorkspaceViewModel.Observer() {
        @Override
        public void onUnusedLiftUnitsChanged() {
            notifyDataSetChanged();
        }
    };


//---------------------
// PUBLIC
//---------------------


    public interface Observer {
        void onViewCreated(final LiftUnitView createdView);
    }


    public void setViewModel(final WorkspaceViewModel viewModel) {
        // Re-setting the same view model returns early, which avoids registering the observer
        // twice.
        if (this.viewModel == viewModel) {
            return;
        }
        if (this.viewModel != null) {
            this.viewModel.removeObserver(viewModelObserver);
        }
        this.viewModel = viewModel;
        // The refresh also runs for null, which empties the list.
        notifyDataSetChanged();
        if (this.viewModel != null) {
            this.viewModel.addObserver(viewModelObserver);
        }
    }


    @Override
    public int getCount() {
        // The count is read live from the model's collection, so it follows changes without
        // copying.
        return viewModel == null ? 0 : viewModel.getUnusedLiftUnits().size();
    }


    @Override
    public Object getItem(int position) {
        // Units arrive as a Collection, so the position is looked up through
        // CollectionUtils.getAtIndex.
        return viewModel == null ? null : CollectionUtils.getAtIndex(viewModel.getUnusedLiftUnits(), position);
    }


    @Override
    public long getItemId(int position) {
        // Rows carry no id; every position reports -1.
        return -1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (viewModel == null) {
            // With no view model getCount is 0, so the list should not ask for a row here.
            return null;
        }

        final ObservedLiftUnit item =
                CollectionUtils.getAtIndex(viewModel.getUnusedLiftUnits(), position);
        final View ret;
        // Only a LiftUnitView is reused, and it is made visible in case it was hidden. Any other
        // convertView is ignored and a new view is built.
        if (convertView != null && convertView instanceof LiftUnitView) {
            ret = convertView;
            convertView.setVisibility(View.VISIBLE);
        } else {
            final LiftUnitView createdView = new LiftUnitView(parent.getContext());
            ret = createdView;
            // Observers hear of the new view synchronously, before its lift unit model is set
            // below.
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onViewCreated(createdView);
                }
            });
        }
        ((LiftUnitView) ret).setModel(item);

        return ret;
    }


    @Override
    public void addObserver(final Observer observer) {
        observerChannel.addObserver(observer);
    }


    @Override
    public boolean removeObserver(final Observer observer) {
        return observerChannel.removeObserver(observer);
    }


    /**
     * Access the viewmodel.
     *
     * @return  null if no viewmodel currently associated with this adapter; otherwise
     * the currently associated viewmodel
     */
    public WorkspaceViewModel getViewModel() {
        return viewModel;
    }


}
