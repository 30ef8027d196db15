/*
 * A TextView that prints a number with a French-locale format and, in the two- and three-level
 * forms, colours its background and text by comparing the amount with thresholds.
 */
package fr.dorriria.amomdrive.SubClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.dorriria.amomdrive.R;

import java.util.Locale;

@SuppressLint("AppCompatCustomView")
public class Biseuil extends TextView {

    public Biseuil(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Locale.FRANCE gives a decimal comma: 12.5 with "%.2f" shows "12,50".
     */
    public void showFormatted(Double pAmount, String pFormat) {
        this.setText(String.format(Locale.FRANCE, pFormat, pAmount));
    }

    // Red below the threshold, green otherwise
    public void showTwoLevel(Double pAmount, String pFormat, Double pThreshold) {
        Drawable badRed = getResources().getDrawable(R.drawable.rectanglerouge);
        Drawable good = getResources().getDrawable(R.drawable.rectanglevert);
        int colorRed = getResources().getColor(android.R.color.holo_red_dark);
        int colorGood = getResources().getColor(R.color.scoreco);
        this.setText(String.format(Locale.FRANCE, pFormat, pAmount));
        // The test is strict, so an amount equal to the threshold is green: with threshold 10,
        // 9.99 is red and 10 is green; a null amount or threshold throws when unboxed.
        if (pAmount < pThreshold) {
            this.setBackground(badRed);
            this.setTextColor(colorRed);
        } else {
            this.setBackground(good);
            this.setTextColor(colorGood);
        }
    }

    // Red below the minimum, green between minimum and maximum, blue from the maximum on
    public void showThreeLevel(Double pAmount, String pFormat, Double pThresholdMin, Double pThresholdMax) {
        Drawable badRed = getResources().getDrawable(R.drawable.rectanglerouge);
        Drawable good = getResources().getDrawable(R.drawable.rectanglevert);
        Drawable excellent = getResources().getDrawable(R.drawable.rectanglebleu);
        int colorRed = getResources().getColor(android.R.color.holo_red_dark);
        int colorGood = getResources().getColor(R.color.scoreco);
        int colorExcellent = getResources().getColor(R.color.colorPrimary);
        this.setText(String.format(Locale.FRANCE, pFormat, pAmount));
        if (pAmount < pThresholdMin) {
            this.setBackground(badRed);
            this.setTextColor(colorRed);
        } else if ((pAmount >= pThresholdMin) && (pAmount < pThresholdMax)) {
            this.setBackground(good);
            this.setTextColor(colorGood);
        } else {
            this.setBackground(excellent);
            this.setTextColor(colorExcellent);
        }
    }
}
