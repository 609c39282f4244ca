/*
 * A Wi-Fi composite command that sends an empty payload, accepts any response and logs each
 * response's status and hex bytes. It reports its outcome with the FAILED or SUCCESS strings.
 */
package it.infofactory.italyinnova.meter.wifi.command;

import com.bugfender.sdk.Bugfender;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.CommandExecutionStatus;
import it.infofactory.iot.core.wifi.WifiCompositeCommand;

public class ConnectCommand extends WifiCompositeCommand {

	private static final String TAG = "ConnectCommand";
	private Integer mLogo = null;
	private boolean mBackwardCompatibility = false;
	public static final boolean SYNC_ON_CONNECT = false;

	public ConnectCommand() {
		super(2);
	}
	
	@Override
	public byte[] getCommand() {
		//non invio mai niente
		return new byte[] {};
	}

	@Override
	public boolean notifyProgress() {
		return true;
	}

	@Override
	protected boolean isValidResponse(byte[] response) {
		// Every response passes this check, so the outcome is decided by the superclass alone.
		return true;
	}

    @Override
    public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
        // The status is computed by the superclass first; logging only reads it and returns it
        // unchanged.
        CommandExecutionStatus result = super.notifyResponse(response, address, port);
        Bugfender.d(TAG, "Status is " + result + " response is "
                + ByteArrayUtils.printBytesinHexStr(response));
        return result;
    }

	/**
	 * These strings are returned by getCommandFailed and getCommandSuccess below.
	 */
	public static final String FAILED = "vacook.ConnectCommand.FAILED";
	public static final String SUCCESS = "vacook.ConnectCommand.SUCCESS";

	@Override
	public String getCommandFailed() {
		return FAILED;
	}

	@Override
	public String getCommandSuccess() {
		return SUCCESS;
	}

	@Override
	public long getCommandTimeout() {
		return 1000;
	}

}
