/* Stand-in for the picture picker's picture (an outside library). */
package com.d.a.a.a;

import java.io.File;

public class b_2 {
    private final File file;

    public b_2(File file) {
        this.file = file;
    }

    public File b() {
        return file;
    }
}
