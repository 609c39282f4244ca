/*
 * Runs a fixed-length sequence of sub-commands on one instance, and callers read the current index
 * to know which step to send next. Each valid reply advances the index and yields CONTINUE until
 * the count from the constructor or setNumOfCommandsToExecute is reached, then SUCCESS. An invalid
 * reply yields FAILED and leaves the index unchanged.
 */
package it.infofactory.iot.core.wifi;

import com.bugfender.sdk.Bugfender;

import it.infofactory.iot.core.CommandExecutionStatus;

public abstract class WifiCompositeCommand extends WifiBaseCommand {

    private static final String TAG = "WifiCompositeCommand";
    private int mNumOfCommandsToExecute;
    private int mCurrCommandIndex = 0;

    public WifiCompositeCommand(int numOfCommands) {
        mNumOfCommandsToExecute = numOfCommands;
    }

    @Override
    public int getCurrCommandIndex() {
        return mCurrCommandIndex;
    }

    @Override
    public CommandExecutionStatus notifyResponse(byte[] res, String deviceAddress, int port) {
        Bugfender.d(TAG, "notifying to command " + mCurrCommandIndex);

        if (isValidResponse(res)) {
            mCurrCommandIndex++;
            Bugfender.d(TAG, "response is valid, continue to command " + mCurrCommandIndex);
            // With 3 commands, the first two valid replies move the index to 1 and 2 and return
            // CONTINUE; the third moves it to 3 and returns SUCCESS.
            if (mCurrCommandIndex < mNumOfCommandsToExecute)
                return CommandExecutionStatus.CONTINUE;
            else
                return CommandExecutionStatus.SUCCESS;
        }
        else {
            return CommandExecutionStatus.FAILED;
        }
    }

    protected void setNumOfCommandsToExecute(int numOfCommands) {
        mNumOfCommandsToExecute = numOfCommands;
    }

    @Override
    public int getNumOfCommandsToExecute() {
        return mNumOfCommandsToExecute;
    }
}
