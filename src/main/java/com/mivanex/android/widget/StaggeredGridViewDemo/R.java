package com.mivanex.android.widget.StaggeredGridViewDemo;

public final class R {
    public static final class anim {
        public static final int slide_in_from_bottom=0x7f04000a;
        public static final int slide_in_from_top=0x7f04000b;
        public static final int slide_out_to_bottom=0x7f04000c;
        public static final int slide_out_to_top=0x7f04000d;
    }
    public static final class attr {
        /** <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
*/
        public static final int drawSelectorOnTop=0x7f010076;
        /** <p>Must be an integer value, such as "<code>100</code>".
<p>This may also be a reference to a resource (in the form
"<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
*/
        public static final int numColumns=0x7f010077;
    }
    public static final class dimen {
        public static final int indicator_corner_radius=0x7f0900ac;
        public static final int stgv_margin=0x7f0900ba;
    }
    public static final class drawable {
        public static final int default_ptr_flip=0x7f0200ad;
        public static final int default_ptr_rotate=0x7f0200ae;
        public static final int ic_launcher=0x7f0200bd;
        public static final int indicator_arrow=0x7f0200c3;
        public static final int indicator_bg_bottom=0x7f0200c4;
        public static final int indicator_bg_top=0x7f0200c5;
    }
    public static final class id {
        public static final int btn_stgv=0x7f0e0070;
        public static final int img_content=0x7f0e00a4;
        public static final int ptrstgv=0x7f0e0072;
        public static final int stgv=0x7f0e0071;
        public static final int tv_info=0x7f0e00a5;
    }
    public static final class layout {
        public static final int ac_main=0x7f030019;
        public static final int ac_stgv=0x7f03001a;
        public static final int ac_stgv_with_ptr=0x7f03001b;
        public static final int cell_stgv=0x7f030023;
        public static final int layout_loading_footer=0x7f030045;
    }
    public static final class styleable {
        /** Attributes that can be used with the StaggeredGridView.
           @see #StaggeredGridView_drawSelectorOnTop
           @see #StaggeredGridView_numColumns
         */
        public static final int[] StaggeredGridView={
            0x7f010076, 0x7f010077
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#drawSelectorOnTop}
          attribute's value can be found in the {@link #StaggeredGridView} array.
        */
        public static final int StaggeredGridView_drawSelectorOnTop = 0;
        /**
          <p>This symbol is the offset where the {@link R.attr#numColumns}
          attribute's value can be found in the {@link #StaggeredGridView} array.
        */
        public static final int StaggeredGridView_numColumns = 1;
    }
    public static final class string {
        public static final int app_name=0x7f070056;
    }
}
