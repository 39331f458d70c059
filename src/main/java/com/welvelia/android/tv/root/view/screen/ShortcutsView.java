/*
 * Wraps the shortcuts tab: an inflated layout holding a search field and a three-column grid
 * RecyclerView. The field starts non-focusable and becomes editable only through showKeyboard,
 * while hideKeyboard clears it and withdraws touch focus and the soft keyboard. Text watchers
 * added through addTextWatcher are remembered so release can detach them together with the editor
 * action and key listeners and the adapter.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ShortcutsView implements ViewProvider {

    private static final Logger log = LoggerFactory.getLogger(ShortcutsView.class);
    private Context context;
    private final View rootView;

    private final RecyclerView recyclerView;

    private final EditText searchField;

    /**
     * Kept so release can remove exactly the watchers added here, since the field removes watchers
     * one at a time by reference.
     */
    private final List<TextWatcher> textWatchers = new ArrayList<>();

    public ShortcutsView(LayoutInflater inflater, ViewGroup container, Context context) {


        this.context = context;

        rootView = inflater.inflate(R.layout.companion_tab_shortcuts, container, false);

        searchField = (EditText) rootView.findViewById(R.id.fake_edit_text);
        // The visible-password variation combined with no-suggestions keeps the keyboard from
        // offering suggestions; focus is withheld until showKeyboard enables it.
        searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        searchField.setFocusable(false);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Sets up the grid with three columns and a GridItemDecoration built from the same
        // context.
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, 3, new GridLayoutManagerHelper.GridItemDecoration(context));

    }

    public void release() {
        for (TextWatcher watcher : textWatchers) {
            searchField.removeTextChangedListener(watcher);
        }
        textWatchers.clear();
        searchField.setOnEditorActionListener(null);
        searchField.setOnKeyListener(null);
        recyclerView.setAdapter(null);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * A null adapter only hides the list; any adapter set earlier stays attached until release.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
        }
    }

    public void showKeyboard() {
        // Touch-mode focus has to be enabled before requestFocus, because the field is created
        // non-focusable; clearing the text makes each search start empty, and SHOW_FORCED asks for
        // the keyboard even without a user tap on the field.
        searchField.setFocusableInTouchMode(true);
        searchField.setText("");
        searchField.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard() {
        searchField.setFocusableInTouchMode(false);
        searchField.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        searchField.addTextChangedListener(textWatcher);
        textWatchers.add(textWatcher);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        searchField.setOnEditorActionListener(listener);
    }
}
