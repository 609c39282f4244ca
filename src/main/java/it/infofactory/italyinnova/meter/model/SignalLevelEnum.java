/*
 * Sorts a signed signal-strength reading into three levels and gives each level its icon, probe
 * icon and text resource; the text is resolved through the given Context.
 */
package it.infofactory.italyinnova.meter.model;

import android.content.Context;

import it.besservacuum.meter.R;

public enum SignalLevelEnum 
{
	LOW, MEDIUM, GOOD;
	
	public int getIcon()
	{
		switch(this)
		{
			case GOOD:
				return R.drawable.bt_level_good;
			case MEDIUM:
				return R.drawable.bt_level_medium;
			// The default branch covers LOW.
			default:
				return R.drawable.bt_level_low;
		}
	}

	public int getProbeIcon() {
		switch(this)
		{
			case GOOD:
				return R.drawable.probesignal1;
			case MEDIUM:
				return R.drawable.probesignal2;
			default:
				return R.drawable.probesignal3;
		}
	}

	public int getStringResurce()
	{
		switch(this)
		{
			case GOOD:
				return R.string.bt_level_good;
			case MEDIUM:
				return R.string.bt_level_medium;
			default:
				return R.string.bt_level_low;
		}
	}
	
	public String getLocalizedString(Context context)
	{
		return context.getString(getStringResurce());
	}

	public static SignalLevelEnum createFromValue(int value)
	{
		// Both comparisons are strict, so -45 itself is MEDIUM and -80 is LOW; for example, -60
		// fails the first test and passes the second, giving MEDIUM.
		if(value > -45)
			return GOOD;
		else if(value > -80)
			return MEDIUM;
		else return LOW;
	}

    public static SignalLevelEnum createFromValue(float rssi) {
		// The cast truncates toward zero, so -45.7 becomes -45 and is rated MEDIUM, not GOOD.
		return createFromValue((int)rssi);
    }
}
