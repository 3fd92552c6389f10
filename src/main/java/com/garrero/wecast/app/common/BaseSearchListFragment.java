/*
 * Adds a search field to the action bar of a list fragment and keeps the typed query across
 * recreation. Each menu preparation builds a new SearchView, restores the last query into it and
 * wires its events to overridable hooks. Text changes store the query and call clearSearch;
 * submissions call search. When the list is empty, focus and the keyboard follow after a short
 * delay.
 */
package com.garrero.wecast.app.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garrero.wecast.R;
import com.garrero.wecast.singletons.App;

import java.lang.reflect.Field;

public class BaseSearchListFragment<ItemType> extends BaseListFragment<ItemType> implements SearchView.OnQueryTextListener {

    private final static String LAST_QUERY = "last_query";

    private SearchView searchView;
    private String lastQuery;
    /**
     * Non-null only while a post is being built or is pending, which stops a second runnable from
     * being queued.
     */
    private Runnable updateTitleRunnable = null;

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            lastQuery = savedInstanceState.getString(LAST_QUERY);
        }

        // Ensures setQuery always receives a non-null string.
        if (lastQuery == null) {
            lastQuery = "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the menu was never prepared, nothing is saved, and the restored query becomes "".
        if (searchView != null) {
            outState.putString(LAST_QUERY, searchView.getQuery().toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, the search item is never inflated, so onPrepareOptionsMenu
        // finds no item and skips setup.
        if (!App.state().isDrawerOpened()) {
            inflater.inflate(R.menu.search, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null && getActivity() != null) {
            // A new view is built on each preparation and replaces the previous reference.
            // Listeners are attached only to the new one.
            searchView = new SearchView(getActivity());
            SearchView.SearchAutoComplete searchAutoComplete =
                    (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            if (searchAutoComplete != null) {
                // you need you use reflection like this to adjust the color of the cursor.
                try {
                    // Sets the private cursor drawable field through reflection. Any failure is
                    // caught and leaves the default cursor.
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(searchAutoComplete, R.drawable.search_cursor_color);
                } catch (Throwable e) {
                }
            }
            // The query is restored before the listener is set, and without submitting, so it
            // triggers neither onQueryTextChange nor search.
            searchView.setQuery(lastQuery, false);
            searchView.setIconifiedByDefault(false);
            // Shows a search action key and disables the full-screen extract editor in landscape.
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                public boolean onClose() {
                    return onSearchClosed();
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSearchOpened();
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    onSearchFocusChanged(hasFocus);
                }
            });
            item.setActionView(searchView);
            changeSearchViewTextColor(searchView);// apply the title color to the search text
            updateTitleAndShowKeyboard();
        }
    }

    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            // Walks the whole view tree recursively and recolours every TextView it finds.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(App.state().getResourceColor(R.color.title_color));
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }

    public void updateSearchTitle(){

    }

    public void onSearchOpened() {

    }

    public boolean onSearchClosed() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query, true);
        // Returning false lets the SearchView carry out its default submit action as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Stored so the next menu preparation puts this text back into the new view.
        lastQuery = newText;
        clearSearch();
        return false;
    }

    public void onSearchFocusChanged(boolean hasFocus) {

    }

    public void search(String query, boolean clear) {
    }

    public void clearSearch() {
    }

    private void updateTitleAndShowKeyboard() {
        if (updateTitleRunnable == null) {
            updateTitleRunnable = new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        searchView.requestFocusFromTouch();
                        updateTitleRunnable = null;
                    }
                }
            };
            // When items are already loaded, nothing is posted and the runnable is dropped, so a
            // later call on an empty list posts one.
            if (!itemsLoaded()) {
                // Posted with a 100 ms delay, only when the list is empty.
                new Handler().postDelayed(updateTitleRunnable, 100);
            } else {
                updateTitleRunnable = null;
            }
        }
        // Runs on every preparation, whether or not a runnable was posted.
        updateSearchTitle();
    }
}
