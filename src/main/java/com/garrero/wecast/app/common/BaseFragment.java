/*
 * Base fragment that listens on the event bus from attach to detach and keeps its load-more flags
 * and progress dialog across recreation through the saved bundle. Each fragment shows at most one
 * progress dialog, and a static counter tracks visible dialogs across all instances. A contextual
 * action mode built on a MultiSelector passes each callback to overridable hooks. Back presses
 * report true while the dialog is open.
 */
package com.garrero.wecast.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bignerdranch.android.recyclerviewchoicemode.ModalMultiSelectorCallback;
import com.bignerdranch.android.recyclerviewchoicemode.MultiSelector;
import com.garrero.wecast.R;
import com.garrero.wecast.app.common.layout.BackPressedListener;
import com.garrero.wecast.singletons.App;
import com.garrero.wecast.utils.Utils;

public class BaseFragment extends Fragment implements ViewPagerFragment, BackPressedListener {

    /**
     * Paging flags that subclasses set. They are saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private boolean canLoadMore = false;
    private boolean isLoadingMore = false;

    private final static String CAN_LOAD_MORE = "can_load_more";
    private final static String IS_LOADING_MORE = "is_loading_more";
    private final static String PROGRESS_TITLE = "progress_title";
    private final static String SHOWING_PROGRESS_DIALOG = "showing_progress_dialog";

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    public void setLoadingMore(boolean isLoadingMore) {
        this.isLoadingMore = isLoadingMore;
    }

    private String progressTitle;
    private SweetAlertDialog progressDialog;

    /**
     * Static, so it is shared by every BaseFragment. It goes up once per shown dialog and down
     * once per dismissed dialog.
     */
    private static int mVisibleDialogsCount = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered from attach to detach, so this fragment receives bus events while stopped as
        // well.
        App.getBus().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        App.getBus().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing bundle or a missing key both give false.
        canLoadMore = savedInstanceState != null && savedInstanceState.getBoolean(CAN_LOAD_MORE);
        isLoadingMore = savedInstanceState != null && savedInstanceState.getBoolean(IS_LOADING_MORE);
    }

    /* Context Action Bar*/
    private MultiSelector mMultiSelector = new MultiSelector();

    ActionMode mActionMode;

    /**
     * Each action mode callback runs the library behaviour where super is called, then hands off
     * to an overridable method.
     */
    private ActionMode.Callback mMultiSelectorCallback = new ModalMultiSelectorCallback(mMultiSelector) {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            setClearOnPrepare(false);
            // If createActionMode returns false, the mode is aborted. The default returns false,
            // so subclasses must override it to get a mode.
            return createActionMode(mode, menu);
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);
            // super runs first, so the selector's own preparation happens before the subclass
            // hook.
            return prepareActionMode(mode, menu);
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return actionItemClicked(mode, item);
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // destroyActionMode clears mActionMode, so a later startActionMode can open a new
            // mode.
            destroyActionMode(mode);
        }
    };

    private boolean viewAlreadyCreated = false;

    public boolean isViewAlreadyCreated() {
        return viewAlreadyCreated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewAlreadyCreated = true;
        // Reopens a dialog that was open at save time. It is shown before the title is applied
        // because updateDialogProgress ignores titles while progressDialog is null.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SHOWING_PROGRESS_DIALOG)) {
            showProgressDialog();

            String progressTitle = savedInstanceState.getString(PROGRESS_TITLE);
            updateDialogProgress(progressTitle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag records only whether a dialog reference exists.
        outState.putBoolean(SHOWING_PROGRESS_DIALOG, progressDialog != null);
        // The title is saved only when set. A null title restored here is then skipped by
        // updateDialogProgress.
        if (progressTitle != null) outState.putString(PROGRESS_TITLE, progressTitle);
        outState.putBoolean(CAN_LOAD_MORE, canLoadMore);
        outState.putBoolean(IS_LOADING_MORE, isLoadingMore);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any open action mode so it does not outlive the fragment, and closes its progress
        // dialog, which a recreated fragment shows again from the saved state.
        finishActionMode();
        dismissProgressDialog();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity)getActivity();
    }

    public ActionBar getActionBar() {
        return getBaseActivity().getSupportActionBar();
    }

    public void updateTitle(String title, String screenName) {
        getBaseActivity().setBarTitle(title);

        // A null screenName updates the title without logging a screen view.
        if (screenName != null) {
            App.analytics().screenViewed(screenName);
        }
    }

    public void hideSoftKeyboard() {
        getBaseActivity().hideSoftKeyboard();
    }

    @Override
    public void showedOnViewPager() {

    }

    public void showProgressDialog(boolean cancelable) {

        // Repeated calls while a dialog is open do nothing. For example, show, show, dismiss takes
        // the counter to 1, then back to 0.
        if (progressDialog == null) {
            progressDialog = Utils.simpleProgressDialog(getActivity());
            progressDialog.setCancelable(cancelable);
            progressDialog.show();

            mVisibleDialogsCount++;
        }
    }

    public void showProgressDialog() {
        showProgressDialog(false);
    }

    public void dismissProgressDialog() {
        // While detached, nothing happens: the dialog reference and the counter stay as they are.
        if (progressDialog != null && !isDetached()) {
            progressDialog.dismiss();
            progressDialog = null;

            mVisibleDialogsCount--;
        }
    }

    public void dismissProgressDialogAfterDelay(int delay) {
        // The Handler is bound to the calling thread's looper, so this must be called on a thread
        // with one, such as the main thread. The delay is in milliseconds.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismissProgressDialog();
            }
        }, delay);
    }

    public static boolean isShowingProgressDialog() {
        return mVisibleDialogsCount > 0;
    }

    public void updateDialogProgress(String dialogTitle) {
        // A missing dialog or a null title leaves both the dialog and progressTitle unchanged.
        if (progressDialog != null && dialogTitle != null)
        {
            progressTitle = dialogTitle;
            progressDialog.setTitleText(dialogTitle);
        }
    }

    public void showAlertMessage(String error) {
        Context context = getActivity();
        // getActivity is null when the fragment is not attached, and then the message is dropped.
        if (context != null) {
            AlertDialog.Builder alert = Utils.simpleAlertDialog(context, error, R.string.close_alert);
            alert.show();
        }
    }

    public void showAlertMessage(int error_id){
        showAlertMessage(App.state().getResourceString(error_id));
    }

    public MultiSelector getMultiSelector() { return mMultiSelector; }

    private boolean multiSelectionEnabled = false;

    public boolean isMultiSelectionEnabled() { return multiSelectionEnabled; }

    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) { this.multiSelectionEnabled = multiSelectionEnabled; }

    public void startActionMode() {
        // Guards against a second mode. The field is reset only in destroyActionMode.
        if (mActionMode == null) {
            mActionMode = getBaseActivity().startSupportActionMode(mMultiSelectorCallback);
        }
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            // finish leads to onDestroyActionMode and so to destroyActionMode, which clears the
            // field and the selections.
            mActionMode.finish();
        }
    }

    public boolean createActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public boolean prepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public boolean actionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    public void destroyActionMode(ActionMode actionMode) {
        mActionMode = null;
        getMultiSelector().clearSelections();
    }

    public void loadMore() {}

    @Override
    public boolean onBackPressed() {
        // True if the progress dialog is showing
        return progressDialog != null;
    }

    public void setActivityElevation(Boolean elevate) {
        // The cast assumes the host extends BaseActivity. While detached, nothing happens.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.fixContentElevation(elevate);
        }
    }
}
