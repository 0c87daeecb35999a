/*
 * Manages saved extensions. The list is reloaded from ExtensionStore on each resume and after
 * every add or delete, and the inner adapter renders that shared list. Adding trims both inputs
 * and rejects an empty number. A false result from the store is treated as a duplicate, and the
 * form is cleared only on success. Each row can dial its number through CallService and open
 * InCallActivity, or remove its entry by number.
 */
package com.lorlania.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlania.calls.ext.Extension;
import com.lorlania.calls.ext.ExtensionStore;
import com.lorlania.calls.service.CallService;

import java.util.ArrayList;
import java.util.List;

/**
 * Extensions screen: a list of saved extensions (name + number) with per-row
 * delete, an add form (name optional, number required, duplicates blocked),
 * and a tap-to-call action. Backed by {@link ExtensionStore}.
 */
public class ExtensionsActivity extends BaseActivity {

    private ExtensionStore store;
    private final List<Extension> extensions = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;
    private EditText inputName;
    private EditText inputNumber;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extensions);
        setUpTopBar(getString(R.string.ext_title));

        store = new ExtensionStore(this);
        listView = findViewById(R.id.listExtensions);
        emptyView = findViewById(R.id.textEmpty);
        inputName = findViewById(R.id.inputName);
        inputNumber = findViewById(R.id.inputNumber);
        adapter = new Adapter();
        listView.setAdapter(adapter);

        findViewById(R.id.btnAddExtension).setOnClickListener(v -> add());
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Replaces the list contents from the store and refreshes both the adapter and the empty-state
     * view; every add and delete goes through here, so the screen does not show stale rows.
     */
    private void reload() {
        extensions.clear();
        extensions.addAll(store.load());
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(extensions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void add() {
        String number = inputNumber.getText().toString().trim();
        String name = inputName.getText().toString().trim();
        // Only the number is required; an empty name is passed to the store unchanged.
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.error_number_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // The store signals rejection by returning false, which is shown as a duplicate; the
        // inputs are kept so the user can correct them.
        if (!store.add(name, number)) {
            Toast.makeText(this, R.string.ext_duplicate, Toast.LENGTH_SHORT).show();
            return;
        }
        inputName.setText("");
        inputNumber.setText("");
        Toast.makeText(this, R.string.ext_added, Toast.LENGTH_SHORT).show();
        reload();
    }

    /** Dials the given number directly (tap-to-call) and opens the in-call screen. */
    private void dial(String number) {
        // InCallActivity finishes itself on resume when the engine reports no active call, so it
        // relies on this dial having started one.
        CallService.dial(this, number);
        startActivity(new Intent(this, InCallActivity.class));
    }

    /** List adapter rendering name/number, call and delete actions. */
    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() { return extensions.size(); }

        @Override
        public Object getItem(int position) { return extensions.get(position); }

        /**
         * Ids are list positions, so they shift after a deletion and are not stable across
         * reloads.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ExtensionsActivity.this)
                        .inflate(R.layout.item_extension, parent, false);
            }
            Extension ext = extensions.get(position);
            TextView name = convertView.findViewById(R.id.itemName);
            TextView number = convertView.findViewById(R.id.itemNumber);
            ImageButton callBtn = convertView.findViewById(R.id.btnItemCall);
            ImageButton deleteBtn = convertView.findViewById(R.id.btnItemDelete);

            name.setText(ext.displayName());
            number.setText(ext.number);

            // Listeners are set again on each bind because rows are recycled; each lambda captures
            // the Extension at this position.
            callBtn.setOnClickListener(v -> dial(ext.number));
            deleteBtn.setOnClickListener(v -> {
                // Removal is requested by number alone, not by position or name.
                store.remove(ext.number);
                Toast.makeText(ExtensionsActivity.this, R.string.ext_deleted, Toast.LENGTH_SHORT).show();
                reload();
            });
            return convertView;
        }
    }
}
