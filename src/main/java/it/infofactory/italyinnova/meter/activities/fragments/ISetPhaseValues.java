/*
 * Callback contract letting dialogs return edited values; SetDelayBottomSheet passes its chosen
 * delay, in minutes, through setDelay.
 */
package it.infofactory.italyinnova.meter.activities.fragments;

public interface ISetPhaseValues
{
    void setDuration(int selectedProgram);
    void setDelta(float newDeltaTemp);
    void setHeartTemperature(float newHeatTemp);
    void setWaterTemperature(float newWaterTemp);
    void setDelay(int totalMinutes);
}
