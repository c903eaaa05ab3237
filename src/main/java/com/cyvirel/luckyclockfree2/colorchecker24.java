/*
 * Builds a colour chart in code: a vertical layout of four rows, each a horizontal layout of six
 * plain views painted from PATCHES in reading order, set as the whole content view.
 */
package com.cyvirel.luckyclockfree2;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The 24 patches of a colour checker chart, 6 across and 4 down, in their sRGB colours. Back
 * returns to the caller.
 */
public class colorchecker24 extends AppCompatActivity {

    static final int[] PATCHES = {
            0xFF735244, 0xFFC29682, 0xFF627A9D, 0xFF576C43, 0xFF8580B1, 0xFF67BDAA,
            0xFFD67E2C, 0xFF505BA6, 0xFFC15A63, 0xFF5E3C6C, 0xFF9DBC40, 0xFFE0A32E,
            0xFF383D96, 0xFF469449, 0xFFAF363C, 0xFFE7C71F, 0xFFBB5695, 0xFF0885A1,
            0xFFF3F3F2, 0xFFC8C8C8, 0xFFA0A0A0, 0xFF7A7A79, 0xFF555555, 0xFF343434
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout chart = new LinearLayout(this);
        chart.setOrientation(LinearLayout.VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 6; col++) {
                View patch = new View(this);
                // Patches are read row by row; for example, row 2, column 3 takes entry 2 * 6 + 3
                // = 15.
                patch.setBackgroundColor(PATCHES[row * 6 + col]);
                // Zero width with weight 1 splits each row's width evenly among its six patches.
                line.addView(patch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            // Zero height with weight 1 likewise gives each of the four rows a quarter of the
            // chart's height.
            chart.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(chart);
    }
}
