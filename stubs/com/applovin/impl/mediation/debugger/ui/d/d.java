/*
 * Stand-in for AppLovin's debugger list adapter: sections of rows, each row a text view whose tap
 * goes to the listener with its position.
 */
package com.applovin.impl.mediation.debugger.ui.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class d extends BaseAdapter {

    public interface a {
        void a(com.applovin.impl.mediation.debugger.ui.d.a position, c row);
    }

    protected final Context context;
    final List<com.applovin.impl.mediation.debugger.ui.d.a> positions = new ArrayList<>();
    final List<c> rows = new ArrayList<>();
    a listener;

    protected d(Context context) {
        this.context = context;
    }

    protected void addRow(int section, c row) {
        int index = 0;
        for (com.applovin.impl.mediation.debugger.ui.d.a position : positions) if (position.a() == section) index++;
        positions.add(new com.applovin.impl.mediation.debugger.ui.d.a(section, index));
        rows.add(row);
    }

    public void a(a rowListener) {
        listener = rowListener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public c getItem(int index) {
        return rows.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(rows.get(index).k());
        view.setPadding(24, 24, 24, 24);
        view.setOnClickListener(v -> {
            if (listener != null) listener.a(positions.get(index), rows.get(index));
        });
        return view;
    }
}
