package com.dorberix.utility;

/**
 * One download. Status: 0 running, 1 complete, 2 failed, 3 stopped, 4 deleted; TStatus is the
 * text shown for it, empty while progress is shown instead.
 */
public class Download {
	public String URL;
	public String FileName;
	public String Title;
	public String VideoID;
	public int NotifyID;
	public int Quality;
	public int Downloaded;
	public int TotalBytes;
	public long Speed;
	public int Status;
	public String TStatus = "";
	public int Retry;

	/** Downloaded as a percentage of TotalBytes. */
	public int Percent() {
		if (TotalBytes <= 0) {
			return 0;
		}
		// 100L makes the product a long so large sizes do not overflow int: 1500000 of 3000000
		// gives 50. An unknown or zero total gives 0.
		return (int) (Downloaded * 100L / TotalBytes);
	}
}
