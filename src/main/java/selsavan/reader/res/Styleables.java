package selsavan.reader.res;

import selsavan.reader.R;

/** The app's styleable arrays under the names the views read them by. */
public class Styleables {
    public static final int[] CustomTitleView = R.styleable.CustomTitleView;
}
