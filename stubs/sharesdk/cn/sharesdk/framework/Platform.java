/*
 * Stand-in for ShareSDK's Platform: a share target known by its NAME constant. Sign-in is not
 * rebuilt, so no platform ever holds an account.
 */
package cn.sharesdk.framework;

public class Platform {
	private String name;

	public Platform(String name) {
		this.name = name;
	}

	/**
	 * Returns the very NAME constant that the platform was made with, so names compare with ==.
	 */
	public String getName() {
		return name;
	}

	public boolean isValid() {
		return false;
	}

	public void removeAccount() {
	}

	/**
	 * What is shared: built from what was set on OnekeyShare, and open to the customize callback.
	 */
	public static class ShareParams {
		public String title;
		public String text;
		public String imagePath;

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}
}
