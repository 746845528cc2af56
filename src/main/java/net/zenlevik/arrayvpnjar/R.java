package net.zenlevik.arrayvpnjar;

public final class R {
	
	public static final class string {
		/**
		 * constant.<br/>
		 * (resource entry).<br/>
		 */
        public static final int app_name=0x7f040000;
    }
}
