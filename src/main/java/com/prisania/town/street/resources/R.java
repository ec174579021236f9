package com.prisania.town.street.resources;

public final class R {
	private R() {}

	public static final class id{
		public static int android_settings_container = 2131230782;
		public static int android_settings_layout = 2131230783;

		public static int cancel_button = 2131230802;
		public static int listViewOptions = 2131230867;
		public static int listview_item_text = 2131230869;
		public static int message = 2131230871;
		public static int popup = 2131230900;
		public static int title = 2131230985;

		private id() {}
	}
	public static final class layout{
		public static int bottom_sheet_modal = 2131427357;
		public static int layout_android_settings = 2131427383;

		public static int listview_layout = 2131427384;
		public static int popup = 2131427397;

		private layout() {}
	}
	public static final class string{
		public static int app_name = 2131623979;
		public static int diagnostic_mode = 2131623989;
		public static int reset_save_data_on_next_launch = 2131624013;

		private string() {}
	}
	public static final class style{
		public static int Theme_PrisaNia_AppContentSharing_Transparent_NoActionBar = 2131689844;
		public static int Theme_PrisaNia_DPBaseAndroidSettings = 2131689845;
		public static int Theme_PrisaNia_NativeActionSheet_Transparent_NoActionBar = 2131689846;

		private style() {}
	}

	public static final class xml{
		public static int android_settings = 2131820544;
		public static int file_provider_paths = 2131820546;

		private xml() {}
	}
}
