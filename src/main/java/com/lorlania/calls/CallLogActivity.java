/*
 * Shows recent calls from CallLogStore in a list and lets the user wipe them. The entries list is
 * the one data source for the inner adapter. onResume refills it from the store, and the clear
 * action empties both store and list. Each change is followed by notifyDataSetChanged and
 * updateEmpty, so the rows and the empty-state text agree. Each row picks its icon, tint and label
 * from the entry's direction, and builds its time label from a day bucket measured against local
 * midnight.
 */
package com.lorlania.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorlania.calls.call.CallLogEntry;
import com.lorlania.calls.call.CallLogFormatter;
import com.lorlania.calls.call.CallLogStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Call history: recent calls with icon, contact, time/duration, direction
 * and an option to clear the log.
 */
public class CallLogActivity extends BaseActivity {

    private CallLogStore store;
    /**
     * Backing list read by Adapter; it is final and only changed in place, so the adapter always
     * reads the current contents.
     */
    private final List<CallLogEntry> entries = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        setUpTopBar(getString(R.string.log_title));

        store = new CallLogStore(this);
        listView = findViewById(R.id.listCalls);
        emptyView = findViewById(R.id.textEmpty);
        adapter = new Adapter();
        listView.setAdapter(adapter);

        // Clear button overlaid on the top bar action slot.
        TextView actionView = findViewById(R.id.topBarAction);
        // The action slot is optional in the layout; when present it is shown and turned into the
        // clear button.
        if (actionView != null) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(R.string.log_clear);
            actionView.setOnClickListener(v -> {
                // The store and the in-memory list are both cleared, so the screen shows the empty
                // log without needing a reload from the store.
                store.clear();
                entries.clear();
                adapter.notifyDataSetChanged();
                updateEmpty();
                Toast.makeText(this, R.string.log_cleared, Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume rather than once in onCreate, so calls logged while this screen
        // was in the background appear on return; 100 is the count requested from the store.
        entries.clear();
        entries.addAll(store.recent(100));
        adapter.notifyDataSetChanged();
        updateEmpty();
    }

    /**
     * Shows the empty-state text exactly when the backing list has no entries; call it after every
     * change to entries.
     */
    private void updateEmpty() {
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns midnight of the current day in milliseconds, using the default time zone; row times
     * are compared against it to choose a today or yesterday label.
     */
    private long startOfDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Simple adapter rendering direction glyph, contact, time and duration. */
    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() { return entries.size(); }

        @Override
        public Object getItem(int position) { return entries.get(position); }

        @Override
        public long getItemId(int position) { return entries.get(position).id; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each bind, leaving nothing over
            // from a previous entry.
            if (convertView == null) {
                convertView = LayoutInflater.from(CallLogActivity.this)
                        .inflate(R.layout.item_call_log, parent, false);
            }
            CallLogEntry entry = entries.get(position);
            ImageView icon = convertView.findViewById(R.id.itemIcon);
            TextView title = convertView.findViewById(R.id.itemTitle);
            TextView sub = convertView.findViewById(R.id.itemSubtitle);
            TextView time = convertView.findViewById(R.id.itemTime);

            title.setText(entry.displayName());

            int iconRes;
            int tint;
            String dirLabel;
            // 1 = outgoing, 2 = missed, anything else = incoming.
            switch (entry.direction) {
                case 1:
                    iconRes = R.drawable.ic_call; tint = R.color.text_secondary;
                    dirLabel = getString(R.string.log_outgoing); break;
                case 2:
                    iconRes = R.drawable.ic_call_end; tint = R.color.error;
                    dirLabel = getString(R.string.log_missed); break;
                default:
                    iconRes = R.drawable.ic_phone_in; tint = R.color.success;
                    dirLabel = getString(R.string.log_incoming); break;
            }
            icon.setImageResource(iconRes);
            icon.setColorFilter(ContextCompat.getColor(CallLogActivity.this, tint));

            String parts = dirLabel;
            // The duration is appended only when it is positive, so a call with zero duration
            // shows just its direction label; a 65-second call shows the label, a dot and
            // formatDuration(65).
            if (entry.durationSeconds > 0) {
                parts = dirLabel + " · " + CallLogFormatter.formatDuration(entry.durationSeconds);
            }
            sub.setText(parts);

            // Relative time label (today / yesterday) followed by the clock time.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(entry.startTime);
            long sod = startOfDay();
            // Passes the call's start time, local midnight and a day length of 86,400,000 ms.
            // Bucket 0 shows the today label, 1 shows yesterday, and any other value gets no day
            // label, leaving only the clock time.
            int bucket = CallLogFormatter.dayBucket(entry.startTime, sod, 24L * 60 * 60 * 1000);
            String dayLabel;
            if (bucket == 0) dayLabel = getString(R.string.log_today);
            else if (bucket == 1) dayLabel = getString(R.string.log_yesterday);
            else dayLabel = "";
            // Hour and minute come from the Calendar set to the entry's start time, so the clock
            // shows local time.
            String clock = CallLogFormatter.formatClock(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            time.setText(dayLabel.isEmpty() ? clock : dayLabel + " " + clock);
            return convertView;
        }
    }
}
