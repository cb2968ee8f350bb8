/*
 * Search screen that hosts a CallsFragment in search mode as a child and narrows it by the typed
 * text. onViewCreated sets up an expanded SearchView whose every text change and submit goes to
 * filterCalls, which passes the query to the child as a phone-number filter. deleteSelected,
 * selectAll and clearSelection forward to the child, so they rely on onViewCreated having created
 * it.
 */
package com.dallavan.callrecorder.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.media.callrecorder.auto.R;

public class SearchFragment extends BaseCallFragment{

    private SearchView searchView;
    /**
     * Created in onViewCreated and null until then.
     */
    private CallsFragment callsFragment;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    private void filterCalls(String query) {
        callsFragment.setPhoneNumberFilter(query);
    }

    @Override
    public void popBackStack() {
        // Focus is taken off the search field before the fragment leaves.
        searchView.clearFocus();
        super.popBackStack();
    }

    public void deleteSelected() {
        callsFragment.deleteSelected();
    }

    public boolean selectAll() {
        return callsFragment.selectAll();
    }

    public void clearSelection() {
        callsFragment.clearSelection();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(v -> popBackStack());
        searchView = view.findViewById(R.id.search);
        // Opens the field already expanded, so it is ready for typing without a tap.
        searchView.onActionViewExpanded();
        SearchManager manager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(manager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchFragment.this.filterCalls(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke, not only on submit, and an empty string is
                // passed through as well.
                SearchFragment.this.filterCalls(newText);
                return true;
            }
        });
        // Starts with an empty filter; the child replaces whatever is in content_layout.
        callsFragment = CallsFragment.newInstance(CallsFragment.FILTER_SEARCH_CALL, "");
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, callsFragment).commit();
    }
}
