package org.welvanex.fileaccess;

public final class R {
	public static final class attr {
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f050000;
		public static final int activity_vertical_margin=0x7f050001;
	}
	public static final class drawable {
		public static final int ic_action_discard=0x7f020000;
		public static final int ic_action_edit=0x7f020001;
		public static final int ic_file=0x7f020002;
		public static final int ic_folder=0x7f020003;
		public static final int ic_launcher=0x7f020004;
	}
	public static final class id {
		public static final int action_add_server=0x7f08001c;
		public static final int action_settings=0x7f08001b;
		public static final int button_add_server_cancel=0x7f080010;
		public static final int button_add_server_ok=0x7f080011;
		public static final int check_basic_auth=0x7f08000a;
		public static final int check_server_basic_save_password=0x7f08000f;
		public static final int check_server_save_password=0x7f080009;
		public static final int container=0x7f080012;
		public static final int del_button=0x7f08001a;
		public static final int edit_button=0x7f080019;
		public static final int edit_server_basic_password=0x7f08000e;
		public static final int edit_server_basic_username=0x7f08000c;
		public static final int edit_server_password=0x7f080008;
		public static final int edit_server_url=0x7f080004;
		public static final int edit_server_username=0x7f080006;
		public static final int file_icon=0x7f080013;
		public static final int file_info=0x7f080015;
		public static final int file_list_view=0x7f080016;
		public static final int file_name=0x7f080014;
		public static final int scrollView1=0x7f080000;
		public static final int server_list_view=0x7f080017;
		public static final int server_url=0x7f080018;
		public static final int textView1=0x7f080001;
		public static final int textView2=0x7f080002;
		public static final int textView3=0x7f080003;
		public static final int textView4=0x7f080005;
		public static final int textView5=0x7f080007;
		public static final int textView6=0x7f08000b;
		public static final int textView7=0x7f08000d;
	}
	public static final class layout {
		public static final int activity_add_server=0x7f030000;
		public static final int activity_file_list=0x7f030001;
		public static final int activity_select_server=0x7f030002;
		public static final int file_item=0x7f030003;
		public static final int fragment_file_list=0x7f030004;
		public static final int fragment_select_server=0x7f030005;
		public static final int server_item=0x7f030006;
	}
	public static final class menu {
		public static final int add_server=0x7f070000;
		public static final int file_list=0x7f070001;
		public static final int select_server=0x7f070002;
	}
	public static final class string {
		public static final int action_settings=0x7f060000;
		public static final int app_name=0x7f060001;
		public static final int hello_world=0x7f060002;
		public static final int title_activity_add_server=0x7f060003;
		public static final int title_activity_file_list=0x7f060004;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f040000;
		public static final int AppTheme=0x7f040001;
	}
}
