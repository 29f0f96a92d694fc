package jp.co.daldaro.horse;

/** R Class. */
public final class R {

	/** constructor. */
	private R() {
		// NOP
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131427359;
		public static final int default_notification_channel_id = 2131427401;
		public static final int default_notification_channel_name = 2131427402;
		public static final int unb_ads_url = 2131427426;
		public static final int unb_app_url = 2131427427;
	}

	public static final class layout {
		private layout() {
		}

		public static final int main = 2131296288;
	}

	public static final class id {
		private id() {
		}

		public static final int main_logo = 2131165279;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int logo = 2131099796;
	}
}
