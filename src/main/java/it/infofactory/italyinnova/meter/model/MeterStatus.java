package it.infofactory.italyinnova.meter.model;

/**
 * The status of a meter
 */
public enum MeterStatus {
	
	WAITING,
	WARMING,
	COOKING,
	TERMINATED,
	/**
	 * Also reported when no probe is selected.
	 */
	UNKNOW, // the state we don't know yet
	COOLING,
	FINAL_COOLING,
	FINAL_KEEPING,
	CONFIGURE_WIFI,
	DISCLAIMER,
	DELAYED_START,
	HIGH_TEMP_ALERT,
	INSERT_FOOD
    
}
