package com.prisania.dpunitywebview;

public final class R {
	private R() {}

	public static final class color {
		public static int background = 2131034138;

		private color() {}
	}
	
	public static final class drawable {
		public static int ic_close_button = 2131165293;
		public static int ic_loading = 2131165294;
		public static int webview_rotate_loading = 2131165320;

		private drawable() {}
	}
	
	public static final class id {
		public static int close_text_button = 2131230812;
		public static int navigation_bar = 2131230880;
		public static int webView = 2131231007;
		public static int webview_loading = 2131231008;

		private id() {}
	}
	
	public static final class layout {
		public static int activity_dpunitywebview = 2131427356;

		private layout() {}
	}
	
	public static final class string {
		public static int close_button_text = 2131623984;
		public static int close_webView_button = 2131623985;
		public static int webView_loading = 2131624070;

		private string() {}
	}
}
