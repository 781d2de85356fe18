/*
 * Declares RefreshItems, an empty class holding no state or behaviour.
 */
package de.daltezo.casacontrolpremiumv2.home;

public class RefreshItems {
}
