package com.lannodor.mobile;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** The navigation drawer over the shell: a handle that opens a panel of items; a tap on an item goes to the shell. */
public class PullDrawer extends LinearLayout {

    /** One entry: an icon, a title, a subtitle and the path that openNavItem opens. */
    public static final class Item {
        public final String icon, title, subtitle, path;

        public Item(String icon, String title, String subtitle, String path) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.path = path;
        }
    }

    private final ScrollView panel;

    public PullDrawer(final WebShellActivity shell, List<Item> items) {
        super(shell);
        setOrientation(VERTICAL);
        panel = new ScrollView(shell);
        panel.setVisibility(GONE);
        TextView handle = new TextView(shell);
        handle.setText("☰");
        handle.setTextSize(24);
        handle.setPadding(24, 8, 24, 8);
        handle.setOnClickListener(v -> panel.setVisibility(panel.getVisibility() == VISIBLE ? GONE : VISIBLE));
        addView(handle);
        LinearLayout list = new LinearLayout(shell);
        list.setOrientation(VERTICAL);
        list.setBackgroundColor(0xFFFFF8EC);
        for (final Item it : items) {
            TextView row = new TextView(shell);
            row.setText(it.icon + "  " + it.title + "\n" + it.subtitle);
            row.setPadding(32, 16, 32, 16);
            row.setOnClickListener(v -> shell.openNavItem(it));
            list.addView(row);
        }
        panel.addView(list);
        addView(panel);
    }

    public void close() {
        panel.setVisibility(GONE);
    }
}
