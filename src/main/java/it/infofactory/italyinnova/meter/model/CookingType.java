/*
 * Enumerates six cooking types as plain constants with no fields or behaviour.
 */
package it.infofactory.italyinnova.meter.model;

public enum CookingType {
    HEART,
    WATER,
    INSTANT_COOK,
    GUIDED_COOK,
    BLOCKED,
    INSERT_FOOD
}
