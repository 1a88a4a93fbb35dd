/* Stand-in for the picture picker's options (an outside library): the colours are kept only. */
package com.d.a.a.a;

public class d_2 {
    private int toolbarColor, statusBarColor, widgetColor;

    public void k(int color) {
        toolbarColor = color;
    }

    public void l(int color) {
        statusBarColor = color;
    }

    public void m(int color) {
        widgetColor = color;
    }
}
