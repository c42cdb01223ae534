package com.cysato.gifanimationdrawable.sample;

public final class R {
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f090011;
		public static final int activity_vertical_margin = 0x7f090045;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f0200bd;
	}
	public static final class id {
		public static final int action_settings = 0x7f0e0192;
		public static final int imagebutton = 0x7f0e0077;
		public static final int imageview = 0x7f0e0078;
	}
	public static final class layout {
		public static final int activity_display_gif = 0x7f03001d;
	}
	public static final class menu {
		public static final int display_gi = 0x7f0f0000;
	}
	public static final class raw {
		public static final int anim1 = 0x7f060000;
		public static final int anim2 = 0x7f060001;
	}
	public static final class string {
		public static final int action_settings = 0x7f070054;
		public static final int app_name = 0x7f070056;
		public static final int hello_world = 0x7f070080;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f0a0004;
		public static final int AppTheme = 0x7f0a0082;
	}
}
