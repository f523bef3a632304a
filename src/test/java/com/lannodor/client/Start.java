package com.lannodor.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start, not part of the test command: runs the app against the accounts stand-in and prints its
 * first screen. Run: mvn -B test -Dtest=Start
 */
public class Start extends ShellHarness {
    @Test
    public void printFirstScreen() {
        start();
        System.out.println("title: " + a.getTitle());
        print(screen());
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof EditText) System.out.println("field: " + ((EditText) v).getHint());
        else if (v instanceof Button) System.out.println("button: " + ((Button) v).getText());
        else if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println("text: " + ((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
